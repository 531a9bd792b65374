package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.usecase.finish.FinishStep

import kotlinx.coroutines.flow.FlowCollector

/** Maps each status list to `(size, step of the first RUNNING status or null)` and emits it. */
internal class RunningStepCollector(
    private val downstream: FlowCollector<Pair<Int, FinishStep?>>,
) : FlowCollector<List<FinishingStatus>> {
    override suspend fun emit(value: List<FinishingStatus>) {
        // Only the first RUNNING status counts: three statuses, two RUNNING with steps a then b,
        // give (3, a); none RUNNING gives (3, null).
        val step = value.firstOrNull { it.phase == FinishingStatus.Phase.RUNNING }?.step
        downstream.emit(value.size to step)
    }
}
