package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.llm.NoteText
import com.lansavio.domain.usecase.stt.ModelReadiness
import com.lansavio.domain.usecase.stt.TranscribeOption
import com.lansavio.presentation.sessiondetails.AiOffer
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.Hairline
import com.lansavio.ui.design.FormField
import com.lansavio.ui.design.FormSheet
import com.lansavio.ui.design.GrilleSheet
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.GrilleTextField
import com.lansavio.ui.design.MenuRow
import com.lansavio.ui.design.localSheetBandClearance
import com.lansavio.ui.design.scrollCue

import org.json.JSONObject

/** Milliseconds in a minute. */
private const val MINUTE_MS: Long = 60_000L

// The overflow menu of the session details: export, audio, AI and housekeeping
// entries, each shown only when it applies. Entries may carry a supporting line
// below the label.
@Composable
fun DetailsMenu(
    canExport: Boolean,
    canShareAudio: Boolean,
    audioCompressed: Boolean,
    canTranscribe: Boolean,
    canWriteNotes: Boolean,
    canFindAgain: Boolean,
    aiWaits: Boolean,
    waitsForFinishing: Boolean,
    hasNotes: Boolean,
    copiesNotes: Boolean,
    translation: Boolean,
    canOpenMap: Boolean,
    keptAudio: Boolean?,
    canDeleteAudio: Boolean,
    deleteAudioWaits: Boolean,
    changeType: AiOffer,
    changeTypeWaitsForFinishing: Boolean,
    currentType: String,
    onShare: () -> Unit,
    onShareAudio: () -> Unit,
    onSave: () -> Unit,
    onCopy: () -> Unit,
    onTranscribe: () -> Unit,
    onKeepAudio: (Boolean) -> Unit,
    onDeleteAudio: () -> Unit,
    onWriteNotes: () -> Unit,
    onFindAgain: () -> Unit,
    onChangeType: () -> Unit,
    onOpenMap: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A translation gets its own share hint and copy label.
    // The copy is resolved up front rather than inline at each item.
    val shareMd = stringResource(R.string.g_details_share_md)
    val shareMdHint = stringResource(if (translation) R.string.g_details_share_md_hint_translation else R.string.g_details_share_md_hint)
    val shareAudio = stringResource(R.string.g_audio_share)
    val shareAudioHint = stringResource(if (audioCompressed) R.string.g_audio_share_hint_compressed else R.string.g_audio_share_hint)
    val saveMd = stringResource(R.string.g_details_save_md)
    val copyLabel = stringResource(
        when {
            // The plain-copy check comes first, so the translation label appears only when notes
            // are being copied.
            !copiesNotes -> R.string.g_details_copy_transcript
            translation -> R.string.g_details_copy_translation
            else -> R.string.g_details_copy_notes
        },
    )
    val transcribeLabel = stringResource(R.string.g_audio_transcribe)
    val transcribeHint = stringResource(R.string.g_audio_transcribe_hint)
    val keepAudio = stringResource(R.string.g_audio_keep_this)
    val keepAudioHint = stringResource(R.string.g_audio_keep_this_desc)
    val stopKeepingAudio = stringResource(R.string.g_audio_keep_stop)
    val deleteAudio = stringResource(R.string.g_audio_delete_this)
    val rewriteLabel = stringResource(R.string.g_details_rewrite)
    val rewriteHint = stringResource(R.string.g_details_rewrite_hint)
    val writeLabel = stringResource(R.string.g_details_write_notes)
    val findAgainLabel = stringResource(R.string.g_details_find_again)
    val changeTypeLabel = stringResource(R.string.g_details_change_type)
    val changeTypeWaits = aiWaitText(changeTypeWaitsForFinishing)
    val aiWaitsText = aiWaitText(waitsForFinishing)
    // Shown under the delete-audio row while it waits.
    val finishingWaitsText = aiWaitText(true)
    val mapLabel = stringResource(R.string.g_map_title)
    val mapHint = stringResource(R.string.g_map_details_hint)
    val renameLabel = stringResource(R.string.g_details_rename_action)
    val deleteLabel = stringResource(R.string.g_details_delete)
    // Entries in display order: export, audio, AI, then housekeeping.
    val items = buildList {
        if (canExport) add(MenuItem(shareMd, onShare, shareMdHint))
        if (canShareAudio) add(MenuItem(shareAudio, onShareAudio, shareAudioHint))
        // Save and copy share the export flag with share, but the share-audio row sits between
        // them.
        if (canExport) {
            add(MenuItem(saveMd, onSave))
            add(MenuItem(copyLabel, onCopy))
        }
        // Transcribe is disabled by the same AI wait as the note entries.
        if (canTranscribe) add(
            if (aiWaits) MenuItem(transcribeLabel, onTranscribe, enabled = false, supporting = aiWaitsText)
            else MenuItem(transcribeLabel, onTranscribe, transcribeHint),
        )
        // null offers neither; otherwise the opposite of the current choice.
        when (keptAudio) {
            null -> Unit
            true -> add(MenuItem(stopKeepingAudio, { onKeepAudio(false) }))
            false -> add(MenuItem(keepAudio, { onKeepAudio(true) }, keepAudioHint))
        }
        // While it waits, the row is disabled and says why.
        if (canDeleteAudio) add(
            if (deleteAudioWaits) MenuItem(deleteAudio, onDeleteAudio, enabled = false, supporting = finishingWaitsText)
            else MenuItem(deleteAudio, onDeleteAudio),
        )
        // The AI entries.
        if (canWriteNotes) add(
            if (hasNotes) aiItem(aiWaits, aiWaitsText, rewriteLabel, onWriteNotes, rewriteHint)
            else aiItem(aiWaits, aiWaitsText, writeLabel, onWriteNotes),
        )
        // Find-again follows the same wait rule as writing notes.
        if (canFindAgain) add(aiItem(aiWaits, aiWaitsText, findAgainLabel, onFindAgain))
        // Change type shows the current type, or why it waits.
        when (changeType) {
            AiOffer.NONE -> Unit
            // A waiting change-type row gives its own reason, based on
            // changeTypeWaitsForFinishing.
            AiOffer.WAITS -> add(MenuItem(changeTypeLabel, onChangeType, enabled = false, supporting = changeTypeWaits))
            AiOffer.READY -> add(MenuItem(changeTypeLabel, onChangeType, currentType))
        }
        if (canOpenMap) add(MenuItem(mapLabel, onOpenMap, mapHint))
        // Rename and delete are always added, so the menu is never empty.
        add(MenuItem(renameLabel, onRename))
        add(MenuItem(deleteLabel, onDelete))
    }
    GrilleSheet(onDismiss, true) {
        // Scrolls with the scroll cue and keeps the last rows clear of the sheet band.
        val menuScroll = rememberScrollState()
        val bandClearance = localSheetBandClearance.current
        // fill = false lets the column shrink to its rows while staying capped by the sheet. The
        // padding comes after verticalScroll, so it pads the scrolled content and the last row can
        // scroll above the band.
        Column(
            Modifier.weight(1f, fill = false)
                .scrollCue(menuScroll, bandClearance)
                .verticalScroll(menuScroll)
                .padding(bottom = bandClearance),
        ) {
            items.forEachIndexed { index, item ->
                // A hairline between rows.
                if (index > 0) Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
                MenuRow(
                    item.text,
                    item.onClick,
                    supporting = item.supporting,
                    enabled = item.enabled,
                )
            }
        }
    }
}

/** Why an AI row waits: a recording being finished holds the AI, or the AI is busy otherwise. */
@Composable
private fun aiWaitText(finishing: Boolean): String =
    stringResource(if (finishing) R.string.g_details_ai_in_use else R.string.g_details_ai_busy)

/** A disabled-with-a-reason AI row while [aiWaits], otherwise an ordinary one. */
private fun aiItem(aiWaits: Boolean, aiWaitsText: String, text: String, onClick: () -> Unit, supporting: String? = null): MenuItem =
    if (aiWaits) MenuItem(text, onClick, enabled = false, supporting = aiWaitsText)
    else MenuItem(text, onClick, supporting)

// The choice of speech model to transcribe with, each row with its cost. A row
// that isn't ready stays visible with its reason, but disabled.
@Composable
fun TranscribeChoiceSheet(
    options: List<TranscribeOption>,
    onChoose: (SpeechModelId) -> Unit,
    onDismiss: () -> Unit,
    textFollows: Boolean = false,
) {
    GrilleSheet(onDismiss, true) {
        // Scrolls with the scroll cue and keeps the last rows clear of the sheet band.
        val scroll = rememberScrollState()
        val bandClearance = localSheetBandClearance.current
        // Same layout as the menu. weight without fill caps the height, and the inner bottom
        // padding lets the last option clear the band.
        Column(
            Modifier.weight(1f, fill = false)
                .scrollCue(scroll, bandClearance)
                .verticalScroll(scroll)
                .padding(bottom = bandClearance),
        ) {
            Text(
                stringResource(R.string.g_speech_choose_title),
                Modifier.padding(horizontal = GrilleSpace.margin).semantics { heading() },
                Grille.colors.ink,
                style = Grille.type.title,
            )
            // The question the sheet answers sits above the model names.
            Text(
                stringResource(transcribeBodyRes(options, textFollows)),
                Modifier.padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.xs),
                Grille.colors.ash,
                style = Grille.type.caption,
            )
            Spacer(Modifier.height(GrilleSpace.s))
            options.forEachIndexed { index, option ->
                // A hairline between rows.
                if (index > 0) Hairline(Modifier.padding(horizontal = GrilleSpace.margin))
                // Every option is listed, including ones that are not ready, so the user can see
                // the reason a model is unavailable.
                MenuRow(
                    text = speechModelName(option.model),
                    onClick = { onChoose(option.model) },
                    supporting = optionFacts(option, textFollows),
                    // Only a ready model can be chosen.
                    enabled = option.readiness == ModelReadiness.Ready,
                )
            }
        }
    }
}

/**
 * The supporting line of an option: the estimated duration, or why it can't run,
 * followed by its notes.
 */
@Composable
private fun optionFacts(option: TranscribeOption, textFollows: Boolean): String {
    val body = when (option.readiness) {
        ModelReadiness.AiModelLoaded -> stringResource(R.string.g_speech_ai_busy)
        ModelReadiness.NotEnoughMemory -> stringResource(R.string.g_speech_low_memory)
        // These states still show the time estimate. The row stays disabled because only Ready is
        // enabled below. The when has no else branch, so a new readiness state will not compile
        // until it is handled here.
        ModelReadiness.Ready, ModelReadiness.NotInstalled, ModelReadiness.WrongLanguage ->
            duration(option.estimatedMs)
    }
    val lines = listOf(body) +
        optionNoteRes(option, textFollows).map { stringResource(it) }
    // The body and the notes are joined into a single supporting line, separated by spaces.
    return lines.joinToString(" ")
}

/** The body line of the choice sheet. */
fun transcribeBodyRes(options: List<TranscribeOption>, textFollows: Boolean): Int =
    when {
        // An empty list takes precedence over textFollows.
        options.isEmpty() -> R.string.g_speech_none_fits
        // The re-text wording needs both textFollows and at least one option that makes the text
        // again.
        textFollows && options.any { it.makesTextAgain } ->
            R.string.g_audio_transcribe_body_text_again
        else -> R.string.g_audio_transcribe_body
    }

/**
 * The notes below an option: whether it made the transcript, which language the
 * text ends up in, and whether the text is made again.
 */
fun optionNoteRes(option: TranscribeOption, textFollows: Boolean): List<Int> = listOfNotNull(
    R.string.g_speech_made_transcript.takeIf { option.madeTranscript },
    // The resulting language depends on whether this is the Malayalam model.
    when {
        !option.changesLanguage -> null
        // Notes appear in list order: transcript, resulting language, the Malayalam caveat, then
        // re-text. Null entries are dropped.
        option.model == RecordingLanguage.MALAYALAM.liveModel -> R.string.g_speech_then_ml
        else -> R.string.g_speech_then_en_de
    },
    R.string.g_speech_not_for_ml.takeIf { option.changesLanguage && option.model != RecordingLanguage.MALAYALAM.liveModel },
    R.string.g_speech_text_again.takeIf { textFollows && option.makesTextAgain },
)

/** Whole minutes as text; under a minute says so instead of reading "0 minutes". */
@Composable
private fun duration(estimatedMs: Long): String {
    // A null estimate means under a minute, so the "0 minutes" wording is never produced.
    val minutes = estimateMinutes(estimatedMs) ?: return stringResource(R.string.g_speech_under_minute)
    return stringResource(R.string.g_speech_minutes, minutes)
}

/** Whole minutes, rounded up; null for anything under a minute. */
fun estimateMinutes(estimatedMs: Long): Int? =
    if (estimatedMs < MINUTE_MS) null else ((estimatedMs + MINUTE_MS - 1) / MINUTE_MS).toInt()

// Rename the recording: one field, saved from the button or the keyboard's action, and the
// name already there is selected so typing replaces it. The name is trimmed before saving.
@Composable
fun DetailsRenameSheet(
    currentName: String,
    fallbackName: String,
    onRename: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // No key is given, so a new currentName while the sheet is open keeps the existing draft.
    var name by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        // The whole existing name is selected, so the first keystroke replaces it.
        mutableStateOf(TextFieldValue(currentName, TextRange(0, currentName.length)))
    }
    FormSheet(
        title = stringResource(R.string.g_details_rename_title),
        confirmLabel = stringResource(R.string.g_details_rename_action),
        onConfirm = { onRename(name.text.trim()) },
        onDismiss = onDismiss,
    ) {
        Spacer(Modifier.height(GrilleSpace.m))
        GrilleTextField(
            value = name,
            onValueChange = { name = it },
            label = fallbackName,
            keyboardActions = KeyboardActions(onDone = { onRename(name.text.trim()) }),
            singleLine = true,
        )
    }
}

// Correct one transcribed line in place. Save is enabled only once the line has text.
@Composable
fun DetailsSegmentSheet(
    segment: TranscriptionSegment,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the segment's id.
    var text by rememberSaveable(segment.id, stateSaver = TextFieldValue.Saver) {
        // The cursor starts at the end of the line. Because of the id key, opening a different
        // segment starts a fresh draft.
        mutableStateOf(TextFieldValue(segment.text, TextRange(segment.text.length)))
    }
    FormSheet(
        title = stringResource(R.string.g_details_edit_segment_title),
        confirmLabel = stringResource(R.string.g_details_save),
        onConfirm = { onSave(text.text.trim()) },
        onDismiss = onDismiss,
        confirmEnabled = text.text.isNotBlank(),
    ) {
        Spacer(Modifier.height(GrilleSpace.m))
        // Set in the transcript style.
        GrilleTextField(
            value = text,
            onValueChange = { text = it },
            textStyle = Grille.type.transcript,
            imeAction = ImeAction.Default,
            singleLine = true,
        )
    }
}

// Edit one generated note: its title, its summary and, when it has any, its tasks.
// The drafts are saveable and keyed on the note's id.
@Composable
fun DetailsInsightSheet(
    insight: LlmInsight,
    translation: Boolean,
    onSave: (title: String, text: String, tasks: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the stored tasks, and it also decides whether the tasks field is shown. Clearing
    // the draft therefore does not hide the field.
    val initialTasks = remember(insight.tasks) { NoteText.actionItems(insight.tasks).joinToString("\n") }
    // A missing title starts as an empty field.
    var title by rememberSaveable(insight.id) { mutableStateOf(insight.title ?: "") }
    var text by rememberSaveable(insight.id, stateSaver = TextFieldValue.Saver) {
        // The summary is shown as plain words. patchSummary writes them back into the stored shape
        // on save.
        val summary = summaryText(insight.content)
        mutableStateOf(TextFieldValue(summary, TextRange(summary.length)))
    }
    // initialTasks seeds the draft only when the state is first created for this id. Later changes
    // to insight.tasks do not overwrite an open draft.
    var tasks by rememberSaveable(insight.id) { mutableStateOf(initialTasks) }
    FormSheet(
        title = stringResource(
            if (translation) R.string.g_details_edit_translation_title else R.string.g_details_edit_insight_title,
        ),
        confirmLabel = stringResource(R.string.g_details_save),
        onConfirm = { onSave(title.trim(), patchSummary(insight.content, text.text), tasks) },
        onDismiss = onDismiss,
    ) {
        // The tasks field shows only when there were tasks to edit.
        FormField(stringResource(R.string.g_details_field_title)) {
            GrilleTextField(value = title, onValueChange = { title = it }, singleLine = true)
        }
        FormField(stringResource(R.string.g_details_field_summary)) {
            GrilleTextField(value = text, onValueChange = { text = it })
        }
        if (initialTasks.isNotEmpty()) {
            FormField(stringResource(R.string.g_details_field_tasks)) {
                GrilleTextField(value = tasks, onValueChange = { tasks = it })
            }
        }
    }
}

/** Put the edited words back, keeping the structured JSON shape of the stored string. */
private fun patchSummary(original: String, summary: String): String {
    // Only a string that starts with "{" after leading whitespace is treated as JSON. Anything
    // else is plain text, and the edited summary replaces it whole.
    if (!original.trimStart().startsWith("{")) return summary
    return try {
        // When the JSON has a "summary" key, only that field is replaced and the other fields are
        // written back. JSON without that key, or text that fails to parse, is replaced by the
        // bare summary.
        JSONObject(original).let { if (it.has("summary")) it.put("summary", summary).toString() else summary }
    } catch (e: Exception) {
        summary
    }
}
