/*
 * Re-emits each finishing-status list downstream as a map from session id to status, one map per
 * list received.
 */
package com.lansavio.presentation.sessions

import com.lansavio.domain.finish.FinishingStatus
import kotlinx.coroutines.flow.FlowCollector

class FinishingStatusesByIdCollector(
    private val collector: FlowCollector<Map<String, FinishingStatus>>
):  FlowCollector<List<FinishingStatus>> {
    override suspend fun emit(value: List<FinishingStatus>) {
        // If two statuses share a session id, the one later in the list wins.
        collector.emit(value.associateBy { it.sessionId })
    }
}
