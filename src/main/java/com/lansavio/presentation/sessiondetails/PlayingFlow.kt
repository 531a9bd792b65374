/*
 * Maps each upstream player state to its playing flag, emitting one Boolean for every upstream
 * state, repeats included.
 */
package com.lansavio.presentation.sessiondetails

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PlayingFlow(
    private val upstream: Flow<RecordingPlayer.State>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { state ->
            collector.emit(state.playing)
        }
    }
}
