package com.lansavio.data.repository

import com.lansavio.data.database.dao.SessionListRow
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.domain.model.SessionListItem
import kotlinx.coroutines.flow.FlowCollector

// FlowCollector implementations for getAllSessions() map lambdas.
internal class AllSessionsCollector(
    private val collector: FlowCollector<List<SessionListItem>>,
) : FlowCollector<List<SessionListRow>> {
    /**
     * Maps every emitted row list to domain items; an empty list is forwarded as empty.
     */
    override suspend fun emit(value: List<SessionListRow>) {
        collector.emit(value.map { it.toDomain() })
    }
}
