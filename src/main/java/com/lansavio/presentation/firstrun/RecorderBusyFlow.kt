package com.lansavio.presentation.firstrun

import com.lansavio.presentation.main.ActiveRecorder

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns the snapshot flow into a flow of nothing but whether a recorder is counting. */
internal class RecorderBusyFlow(
    private val source: Flow<ActiveRecorder.Snapshot?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of source; consecutive equal busy values still
        // emit.
        source.collect(RecorderBusyCollector(collector))
    }
}
