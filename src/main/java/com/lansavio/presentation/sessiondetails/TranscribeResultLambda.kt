/*
 * Runs transcribe again for the view model's session with the given model. Each progress value
 * goes into the transcription fraction of the UI state, and the use case result is passed back.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.usecase.stt.TranscribeAgainOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

private class TranscribeResultLambda(
    private val viewModel: RecordingAudioViewModel,
    private val modelId: SpeechModelId,
    private val onReplaced: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<TranscribeAgainOutcome> {
        // Progress is dropped while transcription is null, because the safe call leaves it null.
        val result =
            viewModel.transcribeAgainUseCase(viewModel.sessionId, modelId) { progress ->
                viewModel._uiState.update { it.copy(transcription = it.transcription?.copy(fraction = progress)) }
            }
        // onReplaced runs only for a successful Replaced outcome, so failures skip it.
        if (result.getOrNull() == TranscribeAgainOutcome.Replaced) onReplaced()
        return result
    }
}
