package com.lansavio.presentation.main

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each recorder snapshot to the finisher's `stopBeside`.
 */
private class SnapshotStopCollector(
    private val finisher: RecordingFinisher,
) : FlowCollector<ActiveRecorder.Snapshot> {
    /**
     * Every snapshot is handed on, repeats included; nothing is deduplicated here.
     */
    override suspend fun emit(value: ActiveRecorder.Snapshot) =
        finisher.stopBeside(value)
}
