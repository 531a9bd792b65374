/*
 * Hands each emitted playing flag to the view model's markPlaying, one call per value.
 */
package com.lansavio.presentation.sessiondetails

import kotlinx.coroutines.flow.FlowCollector

private class PlayingCollector(
    private val viewModel: RecordingAudioViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.markPlaying(value)
    }
}
