package com.lansavio.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** A one-pixel rule across the width, in the unlit colour. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Grille.colors.unlit),
    )
}

/** The small ash label above a field. */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = Grille.colors.ash, style = Grille.type.label)
}

/**
 * The design system's text field: ink text over a hairline, with an optional [label] above and a
 * [placeholder] in ash while empty, and an optional [trailing] slot.
 *
 * A [multiline] field wraps and grows from [minLines]; otherwise it stays on one line unless
 * [singleLine] is false. The field takes focus when it first shows, unless [autoFocus] (or
 * [focusOnLaunch]) is false.
 */
@Composable
fun GrilleTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    textStyle: TextStyle = Grille.type.body,
    imeAction: ImeAction = ImeAction.Done,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    multiline: Boolean = false,
    singleLine: Boolean = !multiline,
    minLines: Int = 1,
    autoFocus: Boolean = true,
    focusOnLaunch: Boolean = autoFocus,
    trailing: (@Composable () -> Unit)? = null,
) {
    GrilleFieldFrame(value.text.isEmpty(), modifier, label, placeholder, textStyle, focusOnLaunch, trailing) { field, style ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = field,
            textStyle = style,
            keyboardOptions = KeyboardOptions(capitalization = capitalization, imeAction = imeAction),
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            minLines = minLines,
            cursorBrush = SolidColor(Grille.colors.ink),
        )
    }
}

/** [GrilleTextField] over a plain string. */
@Composable
fun GrilleTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    textStyle: TextStyle = Grille.type.body,
    imeAction: ImeAction = ImeAction.Done,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    multiline: Boolean = false,
    singleLine: Boolean = !multiline,
    minLines: Int = 1,
    autoFocus: Boolean = true,
    focusOnLaunch: Boolean = autoFocus,
    trailing: (@Composable () -> Unit)? = null,
) {
    GrilleFieldFrame(value.isEmpty(), modifier, label, placeholder, textStyle, focusOnLaunch, trailing) { field, style ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = field,
            textStyle = style,
            keyboardOptions = KeyboardOptions(capitalization = capitalization, imeAction = imeAction),
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            minLines = minLines,
            cursorBrush = SolidColor(Grille.colors.ink),
        )
    }
}

/** What both text fields share: label, placeholder, trailing slot, hairline and first focus. */
@Composable
private fun GrilleFieldFrame(
    empty: Boolean,
    modifier: Modifier,
    label: String?,
    placeholder: String?,
    textStyle: TextStyle,
    focusOnLaunch: Boolean,
    trailing: (@Composable () -> Unit)?,
    field: @Composable (Modifier, TextStyle) -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Only the first showing asks for focus; later recompositions leave focus where the user put it.
    LaunchedEffect(Unit) { if (focusOnLaunch) focus.requestFocus() }
    Column(modifier) {
        label?.let {
            FieldLabel(it)
            Spacer(Modifier.height(GrilleSpace.xs))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                if (empty && placeholder != null) Text(placeholder, color = Grille.colors.ash, style = textStyle)
                field(Modifier.fillMaxWidth().focusRequester(focus), textStyle.copy(color = Grille.colors.ink))
            }
            trailing?.invoke()
        }
        Hairline()
    }
}
