/*
 * Reduces each recorder snapshot to one boolean for the downstream collector.
 */
package com.lansavio.presentation.firstrun

import com.lansavio.presentation.main.ActiveRecorder

import kotlinx.coroutines.flow.FlowCollector

/** Forwards busy/clear, discarding every other snapshot field. */
internal class RecorderBusyCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ActiveRecorder.Snapshot?> {
    /**
     * A null snapshot means no recorder and counts as clear; otherwise it is busy only when its
     * activity is in the coordinator's BUSY set.
     */
    override suspend fun emit(value: ActiveRecorder.Snapshot?) =
        collector.emit(value != null && value.activity in FirstRunCoordinatorImpl.BUSY)
}
