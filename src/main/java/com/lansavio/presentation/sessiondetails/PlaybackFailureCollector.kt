/*
 * Turns a failed player state into a playback error on the shared UI state; states that have not
 * failed leave the error as it was.
 */
package com.lansavio.presentation.sessiondetails

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class PlaybackFailureCollector(
    private val viewModel: RecordingAudioViewModel,
) : FlowCollector<RecordingPlayer.State> {
    override suspend fun emit(value: RecordingPlayer.State) {
        if (value.failed) viewModel._uiState.update { it.copy(error = AudioError.Playback) }
    }
}
