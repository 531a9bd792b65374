package com.lansavio.data.repository

import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.FlowCollector

internal class SegmentsBySessionCollector(
    private val collector: FlowCollector<List<TranscriptionSegment>>,
) : FlowCollector<List<TranscriptionSegmentEntity>> {
    /**
     * Segments keep the order the source emitted; mapping is per element, so duplicates stay
     * duplicates.
     */
    override suspend fun emit(value: List<TranscriptionSegmentEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
