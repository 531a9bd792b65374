package com.lansavio.ui.screens

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.place.PlaceLabel
import com.lansavio.presentation.sessiondetails.AudioError
import com.lansavio.presentation.sessiondetails.DetailsError
import com.lansavio.presentation.sessiondetails.RecordingAudioViewModel
import com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel
import com.lansavio.presentation.sessiondetails.TodosFound
import com.lansavio.ui.R
import com.lansavio.ui.components.recordingLanguageName
import com.lansavio.ui.design.DotProgress
import com.lansavio.ui.design.ErrorNote
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.PillAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each menu action closes the menu before running, so the menu never stays open over a dialog or a
 * new screen.
 */
private inline fun onKeptChanged(audioViewModel: RecordingAudioViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>, kept: Boolean) {
    showMenu.value = false
    audioViewModel.setKept(kept)
}

// writeNotes is the screen's own action that starts writing notes and switches to the notes tab.
private inline fun onRewriteOrWriteNotes(details: SessionWithDetails, viewModel: SessionDetailsViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>, writeNotes: () -> Unit) {
    showMenu.value = false
    // With no notes yet, writing starts at once. When notes exist, a confirmation is shown
    // instead.
    if (details.insights.isEmpty()) {
        writeNotes()
    } else {
        viewModel.showRewriteConfirm()
    }
}

private inline fun onMindMapClick(onNavigateToMindMap: (String) -> Unit, session: TranscriptionSession, showMenu: androidx.compose.runtime.MutableState<Boolean>) {
    showMenu.value = false
    onNavigateToMindMap(session.id)
}

private inline fun onRenameClick(viewModel: SessionDetailsViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>) {
    showMenu.value = false
    viewModel.showRenameDialog()
}

private inline fun onDeleteClick(viewModel: SessionDetailsViewModel, showMenu: androidx.compose.runtime.MutableState<Boolean>) {
    showMenu.value = false
    viewModel.showDeleteConfirmation()
}

private fun openPlaceInMaps(placeLabel: PlaceLabel?, place: String?, context: Context, placeViewModel: RecordingPlaceViewModel, placeSheet: androidx.compose.runtime.MutableState<PlaceSheet?>) {
    // The sheet closes even when there is no place to open.
    placeSheet.value = null
    if (placeLabel == null || place == null) return

    // A false result means no app could open the place, which is reported instead of failing
    // silently.
    if (!openInMaps(context, placeLabel.place, place)) {
        placeViewModel.reportNoMapsApp()
    }
}

private fun saveSegment(viewModel: SessionDetailsViewModel, segment: TranscriptionSegment, text: String) {
    viewModel.saveSegmentText(segment.id, text)
}

private fun saveInsight(viewModel: SessionDetailsViewModel, insight: LlmInsight, title: String, content: String, items: String) {
    viewModel.saveInsight(insight.id, title, content, items)
}

private fun confirmDeleteSession(viewModel: SessionDetailsViewModel, scope: CoroutineScope, onNavigateBack: () -> Unit, context: Context, session: TranscriptionSession) {
    // The confirmation is hidden first, so the dialog is gone before any deletion work begins.
    viewModel.hideDeleteConfirmation()
    // UNDISPATCHED runs the file deletion at once on the calling thread up to its first
    // suspension, so it starts before deleteSession is called and navigates back.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        deleteSessionFiles(context, session)
    }
    viewModel.deleteSession(onNavigateBack)
}

private inline fun leaveScreen(onNavigateBack: () -> Unit, confirmLeave: androidx.compose.runtime.MutableState<Boolean>) {
    // The leave prompt is cleared before navigating, so it is not still set if this screen is
    // shown again.
    confirmLeave.value = false
    onNavigateBack()
}

private inline fun confirmDeleteAudio(audioViewModel: RecordingAudioViewModel, confirmDeleteAudio: androidx.compose.runtime.MutableState<Boolean>) {
    // The confirmation flag is cleared before the deletion starts.
    confirmDeleteAudio.value = false
    audioViewModel.deleteAudio()
}

/** Builds the summary line for the todos and ideas that were found. */
private fun foundText(resources: Resources, found: TodosFound): String {
    // A count of zero or less counts as nothing found. The count is passed twice: once to pick the
    // plural form, once as the format argument.
    val todos = found.todos.takeIf { it > 0 }?.let {
        resources.getQuantityString(R.plurals.g_details_found_todos, it, it)
    }
    val ideas = found.ideas.takeIf { it > 0 }?.let {
        resources.getQuantityString(R.plurals.g_details_found_ideas, it, it)
    }
    return when {
        todos != null && ideas != null -> resources.getString(R.string.g_details_found_both, todos, ideas)
        todos != null -> todos
        ideas != null -> ideas
        else -> resources.getString(R.string.g_details_found_none)
    }
}

@Composable
private fun errorMessage(error: DetailsError, hasNotes: Boolean): String {
    val textRes = when (error) {
        DetailsError.Missing -> com.lansavio.ui.R.string.g_details_error_missing
        DetailsError.Load -> com.lansavio.ui.R.string.g_details_error_load
        DetailsError.Rename -> com.lansavio.ui.R.string.g_details_error_rename
        DetailsError.Delete -> com.lansavio.ui.R.string.g_details_error_delete
        DetailsError.Segment -> com.lansavio.ui.R.string.g_details_error_segment
        DetailsError.Insight -> com.lansavio.ui.R.string.g_details_error_insight
        DetailsError.NoModel -> com.lansavio.ui.R.string.g_details_error_no_model
        DetailsError.ModelFailed -> com.lansavio.ui.R.string.g_details_error_model
        DetailsError.TooShort -> com.lansavio.ui.R.string.g_details_notes_too_short
        // The same failure is worded as a rewrite when notes already exist, and as a first write
        // when there are none.
        DetailsError.RewriteFailed -> if (hasNotes) com.lansavio.ui.R.string.g_details_error_rewrite else com.lansavio.ui.R.string.g_details_error_write
        DetailsError.AiBusy -> com.lansavio.ui.R.string.g_details_error_ai_busy
        DetailsError.FindFailed -> com.lansavio.ui.R.string.g_details_error_find
        DetailsError.ChangeType -> com.lansavio.ui.R.string.g_details_error_change_type
        DetailsError.ChangeLanguage -> com.lansavio.ui.R.string.g_details_error_change_language
        DetailsError.Todo -> com.lansavio.ui.R.string.g_todo_error
        DetailsError.Save -> com.lansavio.ui.R.string.g_details_error_save
        DetailsError.Share -> com.lansavio.ui.R.string.g_details_error_share
        DetailsError.Copy -> com.lansavio.ui.R.string.g_details_error_clipboard
    }
    return stringResource(textRes)
}

@Composable
private fun audioErrorMessage(error: AudioError): String {
    val textRes = when (error) {
        AudioError.Playback -> com.lansavio.ui.R.string.g_audio_error_play
        AudioError.TranscribeFailed -> com.lansavio.ui.R.string.g_audio_error_transcribe
        AudioError.NoSpeech -> com.lansavio.ui.R.string.g_audio_error_no_speech
        // Busy AI during transcription reuses the details screen's busy message.
        AudioError.AiBusy -> com.lansavio.ui.R.string.g_details_error_ai_busy
        AudioError.Keep -> com.lansavio.ui.R.string.g_audio_error_keep
        AudioError.Delete -> com.lansavio.ui.R.string.g_audio_error_delete
    }
    return stringResource(textRes)
}

@Composable
private fun currentTypeLine(type: String, language: RecordingLanguage): String {
    // This language is the default pair, so only the type is shown, with no language name beside
    // it.
    if (language == RecordingLanguage.ENGLISH_OR_GERMAN) {
        return type
    }
    return stringResource(
        R.string.g_language_pair,
        type,
        recordingLanguageName(language)
    )
}

@Composable
private fun LoadingNote() {
    // Shows the progress only when loading takes longer than a short moment.
    val delayed = produceState(false) {
        // If loading finishes within 300 ms, this note leaves composition before it shows
        // anything, so short loads never flash the dots.
        delay(300L)
        value = true
    }
    if (!delayed.value) return

    val desc = stringResource(R.string.g_details_loading)
    val loadingModifier = Modifier
        .padding(horizontal = GrilleSpace.margin, vertical = GrilleSpace.l)
        .semantics(mergeDescendants = false) {
            contentDescription = desc
        }
    DotProgress(null, modifier = loadingModifier)
}

@Composable
private fun MissingNote(text: String, onBack: () -> Unit) {
    val pillAction = PillAction(label = stringResource(R.string.g_details_back_to_list), onClick = onBack)
    ErrorNote(
        message = text,
        modifier = Modifier.padding(vertical = GrilleSpace.m),
        action = pillAction,
    )
}
