/*
 * A flow mapping upstream lists of finishing statuses to this session's status, where each collect
 * subscribes upstream anew through a LoadSessionDetailsMapCollector.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.finish.FinishingStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadSessionDetailsMapFlow(
    val upstream: Flow<List<FinishingStatus>>,
    val viewModel: SessionDetailsViewModel,
) : Flow<FinishingStatus?> {
    override suspend fun collect(collector: FlowCollector<FinishingStatus?>) {
        upstream.collect(
            LoadSessionDetailsMapCollector(
                collector,
                viewModel
            )
        )
    }
}
