/*
 * Presents a flow of SessionListRow lists as a flow of SessionListItem lists; every collect
 * collects the source through a new AllSessionsCollector, so mapping happens per emission.
 */
package com.lansavio.data.repository

import com.lansavio.data.database.dao.SessionListRow
import com.lansavio.domain.model.SessionListItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllSessionsFlow(
    private val unsafeTransform: Flow<List<SessionListRow>>,
) : Flow<List<SessionListItem>> {
    override suspend fun collect(collector: FlowCollector<List<SessionListItem>>) =
        unsafeTransform.collect(AllSessionsCollector(collector))
}
