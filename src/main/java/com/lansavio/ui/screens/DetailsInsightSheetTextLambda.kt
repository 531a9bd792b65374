/*
 * Renders a multi-line editor bound to a TextFieldValue draft. It reads through
 * detailsInsightSheetText and writes each edit through setDetailsInsightSheetText. TextFieldValue
 * holds the selection and composition along with the text, so the cursor position is kept in the
 * draft as well.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.lansavio.ui.design.GrilleTextField

private class DetailsInsightSheetTextLambda(private val textDraft: MutableState<TextFieldValue>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val value = detailsInsightSheetText(textDraft)
        // Keying remember on textDraft gives the field the same callback on each recomposition
        // while the state object stays the same.
        val onValueChange = remember(textDraft) { { next: TextFieldValue -> setDetailsInsightSheetText(textDraft, next) } }
        GrilleTextField(value = value, onValueChange = onValueChange, singleLine = false, imeAction = ImeAction.Default, multiline = true)
    }
}
