package com.lansavio.presentation.sessions

import com.lansavio.domain.finish.FinishingStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the finishing-status list into a map keyed by session id. */
class FinishingStatusesById(
    private val flow: Flow<List<FinishingStatus>>
):  Flow<Map<String, FinishingStatus>> {
    /**
     * Nothing runs until collected, and each upstream list yields exactly one map.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, FinishingStatus>>) {
        flow.collect(FinishingStatusesByIdCollector(collector))
    }
}
