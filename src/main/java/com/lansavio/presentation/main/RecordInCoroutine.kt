/*
 * Waits for an earlier job, then asks the change-recording-language use case to switch the running
 * session and maps its outcome onto view-model state and notices. A Changed outcome updates the
 * language flow, the UI state and the stored home language, then logs the language line and sends
 * RecordingIn. Unchanged ends quietly, while Refused and Failed log a warning or error and send
 * SwitchFailed.
 */
package com.lansavio.presentation.main

import android.util.Log
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/**
 * Switches the language of the running recording once [before] has finished.
 * The language label and the language line only follow a switch that was made.
 */
internal class RecordInCoroutine(
    private val before: Job?,
    private val viewModel: MainViewModel,
    private val language: RecordingLanguage,
    private val atMs: Long,
) {
    suspend operator fun invoke() {
        // Joining first keeps switches in call order, so this one cannot overlap an earlier one; a
        // null job means there is nothing to wait for.
        before?.join()

        when (val outcome = viewModel.changeRecordingLanguage.whileRecording(viewModel.sessionId, language)) {
            is ChangeRecordingLanguageUseCase.Outcome.Changed -> {
                viewModel.recordingLanguage.value = language
                viewModel._uiState.update { it.copy(language = language) }
                viewModel.storeHomeLanguage(language)
            }
            // No log and no notice here, since nothing changed.
            ChangeRecordingLanguageUseCase.Outcome.Unchanged -> return
            ChangeRecordingLanguageUseCase.Outcome.Refused -> {
                Log.w(
                    "MainViewModel",
                    "Recording ${viewModel.sessionId} not switched to $language: it is gone or translates, " +
                        "or the model isn't on the phone",
                )
                // trySend does not suspend, so a notice the channel cannot take is dropped, not
                // waited on.
                viewModel._notices.trySend(RecorderNotice.SwitchFailed)
                return
            }
            is ChangeRecordingLanguageUseCase.Outcome.Failed -> {
                Log.e("MainViewModel", "Recording ${viewModel.sessionId} not switched to $language", outcome.cause)
                viewModel._notices.trySend(RecorderNotice.SwitchFailed)
                return
            }
        }

        // Only the Changed branch falls through to here, because every other branch returns.
        Log.i("MainViewModel", MainViewModel.languageLine(viewModel.sessionId, language, atMs))
        viewModel._notices.trySend(RecorderNotice.RecordingIn(language))
    }
}
