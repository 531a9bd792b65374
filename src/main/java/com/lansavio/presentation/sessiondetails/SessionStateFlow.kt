/*
 * Narrows player states to the view model's session. A state for any other session is replaced by
 * NOT_LOADED, so each upstream emission still yields exactly one state.
 */
package com.lansavio.presentation.sessiondetails

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SessionStateFlow(
    private val upstream: Flow<RecordingPlayer.State>,
    private val viewModel: RecordingAudioViewModel,
) : Flow<RecordingPlayer.State> {
    override suspend fun collect(collector: FlowCollector<RecordingPlayer.State>) {
        upstream.collect { state ->
            // States of other sessions are reported as not loaded.
            collector.emit(state.takeIf { it.sessionId == viewModel.sessionId } ?: RecordingAudioViewModel.NOT_LOADED)
        }
    }
}
