/*
 * Copies the recorder's capturing flag into the UI state as recorderBusy, and drops any open
 * transcribe choice while capturing.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.capturing
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class RecorderSnapshotCollector(
    private val viewModel: RecordingAudioViewModel,
) : FlowCollector<ActiveRecorder.Snapshot> {
    override suspend fun emit(value: ActiveRecorder.Snapshot) {
        val recording = value.capturing
        viewModel._uiState.update {
            it.copy(
                recorderBusy = recording,
                transcribeChoice = it.transcribeChoice.takeUnless { recording },
            )
        }
        // Playback of this session stops only after the UI state already shows the recorder as
        // busy.
        if (recording) viewModel.player.stop(viewModel.sessionId)
    }
}
