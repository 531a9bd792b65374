package com.lansavio.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.Todo
import com.lansavio.presentation.sessiondetails.DetailsError
import com.lansavio.presentation.sessiondetails.RecordingAudioUiState
import com.lansavio.presentation.sessiondetails.RecordingAudioViewModel
import com.lansavio.presentation.sessiondetails.RecordingPlaceUiState
import com.lansavio.presentation.sessiondetails.RecordingPlaceViewModel
import com.lansavio.presentation.sessiondetails.SessionDetailsUiState
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel
import com.lansavio.ui.design.NoticeState
import com.lansavio.ui.export.AudioShare
import com.lansavio.ui.export.MarkdownExport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun uiStateValue(uiState: State<SessionDetailsUiState>): SessionDetailsUiState {
    return uiState.value
}

private fun audioStateValue(audioState: State<RecordingAudioUiState>): RecordingAudioUiState {
    return audioState.value
}

private fun placeStateValue(placeState: State<RecordingPlaceUiState>): RecordingPlaceUiState {
    return placeState.value
}

private fun clearActiveError(
    placeViewModel: RecordingPlaceViewModel,
    audioViewModel: RecordingAudioViewModel,
    viewModel: SessionDetailsViewModel,
    placeState: State<RecordingPlaceUiState>,
    audioState: State<RecordingAudioUiState>,
) {
    // Only one error is cleared per call: a place error first, then an audio error, and the
    // session error only when neither is set.
    when {
        placeState.value.error != null -> placeViewModel.clearError()
        audioState.value.error != null -> audioViewModel.clearError()
        else -> viewModel.clearError()
    }
}

private fun chosenTabValue(chosenTab: MutableIntState): Int {
    return chosenTab.intValue
}

internal fun setChosenTab(chosenTab: MutableIntState, value: Int) {
    chosenTab.intValue = value
}

private fun showMenuValue(showMenu: MutableState<Boolean>): Boolean {
    return showMenu.value
}

private fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun placeSheetValue(placeSheet: MutableState<PlaceSheet>): PlaceSheet {
    return placeSheet.value
}

private fun setPlaceSheet(placeSheet: MutableState<PlaceSheet>, value: PlaceSheet) {
    placeSheet.value = value
}

private fun confirmLeaveValue(confirmLeave: MutableState<Boolean>): Boolean {
    return confirmLeave.value
}

private fun setConfirmLeave(confirmLeave: MutableState<Boolean>, value: Boolean) {
    confirmLeave.value = value
}

private fun showSuggestionsValue(showSuggestions: MutableState<Boolean>): Boolean {
    return showSuggestions.value
}

private fun setShowSuggestions(showSuggestions: MutableState<Boolean>, value: Boolean) {
    showSuggestions.value = value
}

private fun confirmDeleteAudioValue(confirmDeleteAudio: MutableState<Boolean>): Boolean {
    return confirmDeleteAudio.value
}

private fun setConfirmDeleteAudio(confirmDeleteAudio: MutableState<Boolean>, value: Boolean) {
    confirmDeleteAudio.value = value
}

private fun choosingTypeValue(choosingType: MutableState<Boolean>): Boolean {
    return choosingType.value
}

private fun setChoosingType(choosingType: MutableState<Boolean>, value: Boolean) {
    choosingType.value = value
}

private fun confirmLeaveOrNavigateBack(
    busy: Boolean,
    onNavigateBack: () -> Unit,
    confirmLeave: MutableState<Boolean>,
) {
    // While busy, leaving first asks for confirmation instead of navigating away directly.
    if (busy) {
        setConfirmLeave(confirmLeave, true)
    } else {
        onNavigateBack()
    }
}

private fun shareMarkdown(
    scope: CoroutineScope,
    context: Context,
    place: String,
    shareTitle: String,
    viewModel: SessionDetailsViewModel,
    current: SessionWithDetails,
) {
    scope.launch {
        try {
            // The file is prepared before the share intent is built, so a failure here reports a
            // share error and no chooser opens.
            val uri = MarkdownExport.prepareShare(context, current, place)
            val title = MarkdownExport.title(context, current)
            context.startActivity(MarkdownExport.shareIntent(context, uri, title, shareTitle))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.reportError(DetailsError.Share)
        }
    }
}

private fun saveToDownloads(
    scope: CoroutineScope,
    context: Context,
    place: String,
    viewModel: SessionDetailsViewModel,
    notices: NoticeState,
    savedNotice: String,
    current: SessionWithDetails,
) {
    scope.launch {
        var failed = false
        try {
            MarkdownExport.saveToDownloads(context, current, place)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            viewModel.reportError(DetailsError.Save)
            failed = true
        }
        // The notice sits outside the try so it runs only after a save that threw nothing; a
        // failed save reports an error and shows no notice.
        if (!failed) notices.show(savedNotice)
    }
}

private fun shareAudio(
    context: Context,
    shareAudioTitle: String,
    viewModel: SessionDetailsViewModel,
    current: SessionWithDetails,
    audio: RecordingAudio,
) {
    try {
        val uri = AudioShare.uri(context, current, audio)
        val title = MarkdownExport.title(context, current)
        context.startActivity(
            MarkdownExport.shareIntent(context, uri, title, shareAudioTitle, AudioShare.mimeType(audio)),
        )
    } catch (e: RuntimeException) {
        viewModel.reportError(DetailsError.Share)
    }
}

private fun copyToClipboard(
    context: Context,
    viewModel: SessionDetailsViewModel,
    scope: CoroutineScope,
    notices: NoticeState,
    copiedNotice: String,
    current: SessionWithDetails,
    text: String,
) {
    // The clip label is the session title from MarkdownExport, the same title used when sharing.
    val clip = ClipData.newPlainText(MarkdownExport.title(context, current), text)
    try {
        context
            .getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(clip)
    } catch (e: RuntimeException) {
        viewModel.reportError(DetailsError.Copy)
        // Returns early so a failed copy never shows the copied notice.
        return
    }
    // Below Android 13, confirm the copy with a notice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        scope.launch { notices.show(copiedNotice) }
    }
}

private fun writeNotes(viewModel: SessionDetailsViewModel, chosenTab: MutableIntState) {
    // Tab index 1 is selected by writeNotes, findTodosAgain and changeType, while transcribeAgain
    // selects index 0.
    setChosenTab(chosenTab, 1)
    viewModel.rewriteNotes()
}

private fun transcribeAgain(
    audioViewModel: RecordingAudioViewModel,
    chosenTab: MutableIntState,
    uiState: State<SessionDetailsUiState>,
    model: SpeechModelId,
) {
    setChosenTab(chosenTab, 0)
    audioViewModel.transcribeAgain(
        model,
        uiStateValue(uiState).makesTextAgain,
    )
}

private fun findTodosAgain(viewModel: SessionDetailsViewModel, chosenTab: MutableIntState) {
    setChosenTab(chosenTab, 1)
    viewModel.findTodosAgain()
}

private fun changeType(
    viewModel: SessionDetailsViewModel,
    uiState: State<SessionDetailsUiState>,
    chosenTab: MutableIntState,
    category: RecordingCategory,
) {
    // Read the current state before changeType, so the tab switch reflects whether the chosen
    // category triggers a notes rewrite.
    if (uiStateValue(uiState).rewritesNotesFor(category.id)) {
        setChosenTab(chosenTab, 1)
    }
    viewModel.changeType(category.id)
}

private fun completeTodoAndNotify(
    viewModel: SessionDetailsViewModel,
    scope: CoroutineScope,
    notices: NoticeState,
    doneText: String,
    undoText: String,
    todo: Todo,
) {
    viewModel.completeTodo(todo.id)
    scope.launch { notices.completeTodoFeedback(doneText, undoText, viewModel, todo) }
}

private fun shareMarkdownFromMenu(
    details: SessionWithDetails,
    showMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    place: String,
    shareTitle: String,
    viewModel: SessionDetailsViewModel,
) {
    // Each menu action closes the menu before starting its work.
    setShowMenu(showMenu, false)
    shareMarkdown(scope, context, place, shareTitle, viewModel, details)
}

private fun shareAudioFromMenu(
    audio: RecordingAudio?,
    showMenu: MutableState<Boolean>,
    details: SessionWithDetails,
    context: Context,
    shareAudioTitle: String,
    viewModel: SessionDetailsViewModel,
) {
    setShowMenu(showMenu, false)
    // The menu closes even when there is no audio; in that case nothing is shared.
    audio?.let { shareAudio(context, shareAudioTitle, viewModel, details, it) }
}

private fun saveFromMenu(
    details: SessionWithDetails,
    showMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    place: String,
    viewModel: SessionDetailsViewModel,
    notices: NoticeState,
    savedNotice: String,
) {
    setShowMenu(showMenu, false)
    saveToDownloads(scope, context, place, viewModel, notices, savedNotice, details)
}

private fun copyFromMenu(
    copiesNotes: Boolean,
    context: Context,
    details: SessionWithDetails,
    place: String,
    showMenu: MutableState<Boolean>,
    viewModel: SessionDetailsViewModel,
    scope: CoroutineScope,
    notices: NoticeState,
    copiedNotice: String,
) {
    setShowMenu(showMenu, false)
    // Copies plain notes or plain transcript.
    val text = if (copiesNotes) {
        MarkdownExport.plainNotes(context, details, place)
    } else {
        MarkdownExport.plainTranscript(context, details, place)
    }
    copyToClipboard(context, viewModel, scope, notices, copiedNotice, details, text)
}

private fun showTranscribeChoiceFromMenu(
    audioViewModel: RecordingAudioViewModel,
    showMenu: MutableState<Boolean>,
) {
    setShowMenu(showMenu, false)
    audioViewModel.showTranscribeChoice()
}
