/*
 * Collects the lines that the capture's linesUntilEnd yields and hands each segment to a
 * StartStreamingSegmentCollector bound to the view model.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.SharedFlow

internal class StartStreamingLinesCollector(
    private val capture: SharedFlow<CaptureEvent>,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        // collect suspends until that flow completes.
        capture.linesUntilEnd().collect(StartStreamingSegmentCollector(viewModel))
    }
}
