/*
 * Shows the quick-key settings in a form sheet and keeps no state of its own: the category,
 * language and stop switch come in as parameters, and every change goes straight out through
 * callbacks. The content runs top to bottom as follows: an explanation, the category chooser with
 * a line describing the chosen mode, the language row (only when a language is given), and the
 * second-press switch. It ends with the manual setup block. That block builds ADB commands from
 * the app's package name, the QuickKeyActivity class name and its action, shows them, and copies
 * them to the clipboard on request.
 */
package com.lansavio.ui.screens

import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.PillButton
import com.lansavio.quickkey.QuickKeyActivity
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import android.content.ClipboardManager
import android.content.ClipData
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.ui.R
import com.lansavio.ui.components.RecordingLanguageRow
import com.lansavio.ui.design.FormField
import com.lansavio.ui.design.FormSheet
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.SegmentedChoice
import com.lansavio.ui.design.modeDescription

/**
 * Sheet for the quick-key settings: the note category, the recording language and
 * whether a second press stops recording.
 */
@Composable
fun QuickKeySheet(
    categories: List<RecordingCategory>,
    selected: RecordingCategory?,
    language: RecordingLanguage?,
    malayalamOnPhone: Boolean,
    stopOnSecondPress: Boolean,
    onSelectCategory: (RecordingCategory) -> Unit,
    onSelectLanguage: (RecordingLanguage) -> Unit,
    onGetMalayalam: () -> Unit,
    onStopOnSecondPressChange: (Boolean) -> Unit,
    onSetupCopied: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm and dismiss both just close the sheet, because each choice has already been passed
    // to its callback when it was made.
    FormSheet(
        title = stringResource(R.string.g_quickkey_title),
        confirmLabel = stringResource(R.string.g_quickkey_done),
        onConfirm = onDismiss,
        onDismiss = onDismiss,
    ) {
        Spacer(Modifier.height(GrilleSpace.S))
        Text(
            stringResource(R.string.g_quickkey_explain),
            style = Grille.type.body,
            color = Grille.colors.ash,
        )

        FormField(stringResource(R.string.g_quickkey_category)) {
            SegmentedChoice(
                options = categories.map { it.name },
                selectedIndex = categories.indexOf(selected),
                onSelect = { onSelectCategory(categories[it]) },
            )
        }
        // What the chosen kind of note does.
        selected?.let { QuietLine(modeDescription(it.mode)) }

        // When language is null, the language row and its caption are left out, not shown empty.
        language?.let {
            Spacer(Modifier.height(GrilleSpace.L))
            RecordingLanguageRow(
                current = it,
                malayalamOnPhone = malayalamOnPhone,
                onPick = onSelectLanguage,
                onGetMalayalam = onGetMalayalam,
                inset = 0.dp,
            )
            QuietLine(stringResource(R.string.g_quickkey_language_desc))
        }

        Spacer(Modifier.height(GrilleSpace.S))
        SettingsSwitchRow(
            title = stringResource(R.string.g_quickkey_stop),
            supporting = stringResource(R.string.g_quickkey_stop_desc),
            checked = stopOnSecondPress,
            onCheckedChange = onStopOnSecondPressChange,
            horizontalPadding = 0.dp,
        )

        QuickKeySetup(onSetupCopied)
    }
}

/**
 * How to bind the quick key by hand: the ADB commands that bind it to this app, and a pill that
 * copies them to the clipboard and then tells [onCopied].
 */
@Composable
internal fun QuickKeySetup(onCopied: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the command text is built once and rebuilt only if the context changes.
    val commands = remember(context) {
        QuickKeyAdbSetup.commands(context.packageName, QuickKeyActivity::class.java.name, QuickKeyActivity.ACTION_QUICK_KEY)
    }
    val label = stringResource(R.string.g_quickkey_setup_title)
    Spacer(Modifier.height(GrilleSpace.L))
    Text(label, style = Grille.type.body, color = Grille.colors.ink)
    QuietLine(stringResource(R.string.g_quickkey_setup_desc))
    Text(
        commands.trimEnd(),
        modifier = Modifier.padding(vertical = GrilleSpace.S),
        style = Grille.type.caption,
        color = Grille.colors.ash,
    )
    PillButton(
        stringResource(R.string.g_quickkey_copy),
        {
            // The setup title doubles as the clip's label. If no ClipboardManager is returned,
            // nothing is copied, but onCopied still runs.
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, commands))
            onCopied()
        },
        kind = PillKind.Outline,
    )
}

/** A caption-sized line beneath a control, in quiet secondary text. */
@Composable
private fun QuietLine(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = GrilleSpace.S),
        style = Grille.type.caption,
        color = Grille.colors.ash,
    )
}
