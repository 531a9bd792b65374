package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.usecase.finish.FinishStep

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The `(status count, step of the first RUNNING status)` pair derived from each source status list.
 */
internal class RunningStepFlow(
    private val source: Flow<List<FinishingStatus>>,
) : Flow<Pair<Int, FinishStep?>> {
    /**
     * The count is the size of each list as the source emits it, so filtering upstream lowers it;
     * an empty list gives (0, null).
     */
    override suspend fun collect(collector: FlowCollector<Pair<Int, FinishStep?>>) =
        source.collect(RunningStepCollector(collector))
}
