package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingStatus

import kotlinx.coroutines.flow.FlowCollector

/** Drops the statuses waiting for the model before passing the list downstream. */
internal class FilteredStatusCollector(
    private val downstream: FlowCollector<List<FinishingStatus>>,
) : FlowCollector<List<FinishingStatus>> {
    override suspend fun emit(value: List<FinishingStatus>) {
        // A list where every status is waiting still goes downstream as an empty list rather than
        // being skipped.
        downstream.emit(value.filter { it.phase != FinishingStatus.Phase.WAITS_FOR_MODEL })
    }
}
