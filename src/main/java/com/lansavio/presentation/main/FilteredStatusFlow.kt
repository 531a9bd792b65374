package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The source status lists with every status in the WAITS_FOR_MODEL phase left out.
 */
internal class FilteredStatusFlow(
    private val source: Flow<List<FinishingStatus>>,
) : Flow<List<FinishingStatus>> {
    /**
     * Each collect call starts its own collection of the source, with nothing shared or cached.
     */
    override suspend fun collect(collector: FlowCollector<List<FinishingStatus>>) =
        source.collect(FilteredStatusCollector(collector))
}
