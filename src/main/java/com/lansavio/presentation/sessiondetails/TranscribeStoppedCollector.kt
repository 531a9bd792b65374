/*
 * Sends a TranscribeStopped notice for every stopped kind; trySend does not suspend, and the kind
 * value is not read.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.presentation.main.StoppedWork
import kotlinx.coroutines.flow.FlowCollector

private class TranscribeStoppedCollector(
    private val viewModel: RecordingAudioViewModel,
) : FlowCollector<StoppedWork.Kind> {
    override suspend fun emit(value: StoppedWork.Kind) {
        viewModel._notices.trySend(AudioNotice.TranscribeStopped)
    }
}
