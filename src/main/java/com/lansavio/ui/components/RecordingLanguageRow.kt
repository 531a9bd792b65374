/*
 * Builds the recording-language picker and the display strings for each language.
 * RecordingLanguageRow gets its list from languageChoices, which passes phone availability, the
 * current language and the translates flag to RecordingLanguage.choices. It labels each entry with
 * recordingLanguageChoice and maps segment indices back to that same list. recordingLanguageName
 * and recordingLanguageNameRes give the single plain name, as text or as a resource id.
 */
package com.lansavio.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp

import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.ui.R
import com.lansavio.ui.design.FieldLabel
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.SegmentedChoice

/**
 * The recording-language picker: a labelled segmented choice of the offered
 * languages, plus a button to get Malayalam when the phone doesn't have it.
 * Picking the language that is already current does nothing.
 */
@Composable
fun RecordingLanguageRow(
    current: RecordingLanguage,
    malayalamOnPhone: Boolean,
    onPick: (RecordingLanguage) -> Unit,
    onGetMalayalam: (() -> Unit)?,
    modifier: Modifier = Modifier,
    inset: Dp = GrilleSpace.margin,
    translates: Boolean = false,
) {
    // Computed once, so the labels, the selected index and the onSelect lookup all use the same
    // order.
    val choices = languageChoices(current, malayalamOnPhone, translates)
    Column(modifier) {
        FieldLabel(stringResource(R.string.g_language_title), modifier = Modifier.padding(horizontal = inset))
        Spacer(Modifier.height(GrilleSpace.s))
        // Tapping the already-selected segment maps back to current, so takeIf drops it and onPick
        // is not called.
        SegmentedChoice(
            options = choices.map { recordingLanguageChoice(it) },
            selected = choices.indexOf(current),
            onSelect = { choices[it].takeIf { chosen -> chosen != current }?.let(onPick) },
            modifier = Modifier.padding(horizontal = inset),
        )
        // Both conditions must hold: a null onGetMalayalam hides the button even when Malayalam is
        // missing.
        if (!malayalamOnPhone && onGetMalayalam != null) {
            PillButton(
                text = stringResource(R.string.g_language_get_ml),
                onClick = onGetMalayalam,
                kind = PillKind.Outline,
                modifier = Modifier.padding(start = inset, top = GrilleSpace.m, end = inset),
            )
        }
    }
}

fun languageChoices(
    current: RecordingLanguage,
    malayalamOnPhone: Boolean,
    translates: Boolean = false,
): List<RecordingLanguage> =
    RecordingLanguage.choices(malayalamOnPhone, current, translates)

@Composable
fun recordingLanguageChoice(language: RecordingLanguage): String =
    when (language) {
        // Only Malayalam gets a two-part label, with both names slotted into the g_language_pair
        // format.
        RecordingLanguage.MALAYALAM ->
            stringResource(
                R.string.g_language_pair,
                stringResource(R.string.g_language_ml),
                stringResource(R.string.g_language_ml_own),
            )
        RecordingLanguage.POLISH -> stringResource(R.string.g_language_pl)
        RecordingLanguage.PORTUGUESE -> stringResource(R.string.g_language_pt)
        RecordingLanguage.ENGLISH_OR_GERMAN -> stringResource(R.string.g_language_en_de)
    }

/**
 * Unlike recordingLanguageChoice, Malayalam gets only its single name here.
 */
@Composable
fun recordingLanguageName(language: RecordingLanguage): String =
    stringResource(recordingLanguageNameRes(language))

/**
 * The when has no else branch, so a new enum value won't compile until it is mapped here and in
 * recordingLanguageChoice.
 */
fun recordingLanguageNameRes(language: RecordingLanguage): Int =
    when (language) {
        RecordingLanguage.MALAYALAM -> R.string.g_language_ml
        RecordingLanguage.POLISH -> R.string.g_language_pl
        RecordingLanguage.PORTUGUESE -> R.string.g_language_pt
        RecordingLanguage.ENGLISH_OR_GERMAN -> R.string.g_language_en_de
    }
