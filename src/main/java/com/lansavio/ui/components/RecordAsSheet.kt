package com.lansavio.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.lansavio.domain.model.RecordTarget
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.MenuRow
import com.lansavio.ui.design.languageName

/**
 * RecordAsSheet - the "Record as" sheet.
 *
 * Lists a language picker, one row per category and a Translate-into
 * row; picking a row reports the target together with the chosen
 * language through [onPick]. The last row, "Edit categories", calls
 * [onEditCategories].
 */
@Composable
fun RecordAsSheet(
    categories: List<RecordingCategory>,
    translateTarget: String,
    language: RecordingLanguage,
    malayalamOnPhone: Boolean,
    onPick: (RecordTarget, RecordingLanguage) -> Unit,
    onEditCategories: () -> Unit,
    onGetMalayalam: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Language chosen in the sheet, starting from the saved default.
    var chosen by rememberSaveable { mutableStateOf(language) }
    // chosen is held by rememberSaveable with no key, so it survives recreation, and a different
    // language passed in later does not replace a pick already made here.
    GrilleSheet(onDismiss = onDismiss) {
        // Scrolls so that a long category list still reaches the Translate and Edit rows.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Text(
                text = stringResource(R.string.g_record_as_title),
                style = Grille.type.title,
                color = Grille.colors.ink,
                modifier = Modifier
                    .padding(horizontal = GrilleSpace.margin)
                    .semantics { heading() },
            )
            Spacer(Modifier.height(GrilleSpace.s))
            // Language picker; the chosen language drives the
            // Translate-into row below.
            RecordingLanguageRow(
                current = chosen,
                malayalamOnPhone = malayalamOnPhone,
                onPick = { chosen = it },
                onGetMalayalam = onGetMalayalam,
            )
            Spacer(Modifier.height(GrilleSpace.s))
            // Rule above the first category; each category adds its own rule below it, so with no
            // categories this single rule sits directly above the Translate row.
            Hairline(modifier = Modifier.padding(horizontal = GrilleSpace.margin))
            // One row per category.
            categories.forEach { category ->
                MenuRow(
                    text = category.name,
                    onClick = { onPick(RecordTarget.Category(category), chosen) },
                )
                Hairline(modifier = Modifier.padding(horizontal = GrilleSpace.margin))
            }
            // Translate into <target>: a language that doesn't write live
            // notes is sent as English/German, and the subtitle says so.
            val toGlossary = chosen.writesLiveNotes
            // selected uses the same test as the click below, so the row is marked only when the
            // chosen language itself is sent rather than English/German.
            MenuRow(
                text = stringResource(R.string.g_mode_translate),
                supporting = if (toGlossary) {
                    stringResource(R.string.g_record_as_translate_into, languageName(translateTarget))
                } else {
                    stringResource(R.string.g_record_as_translate_en_de)
                },
                selected = toGlossary,
                onClick = {
                    onPick(
                        RecordTarget.Translate,
                        if (chosen.writesLiveNotes) chosen else RecordingLanguage.ENGLISH_OR_GERMAN,
                    )
                },
            )
            // Separates Translate from Edit categories, which is the last row and so has no rule
            // after it.
            Hairline(modifier = Modifier.padding(horizontal = GrilleSpace.margin))
            MenuRow(
                text = stringResource(R.string.g_record_as_edit),
                onClick = onEditCategories,
                emphasized = true,
            )
        }
    }
}
