/*
 * Narrows each list of finishing statuses to this session's entry and passes it downstream.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.finish.FinishingStatus
import kotlinx.coroutines.flow.FlowCollector

internal class LoadSessionDetailsMapCollector(
    val collector: FlowCollector<FinishingStatus?>,
    val viewModel: SessionDetailsViewModel,
) : FlowCollector<List<FinishingStatus>> {
    override suspend fun emit(value: List<FinishingStatus>) {
        // Emits null when no status matches, so downstream sees finishing as absent.
        collector.emit(value.firstOrNull { it.sessionId == viewModel.sessionId })
    }
}
