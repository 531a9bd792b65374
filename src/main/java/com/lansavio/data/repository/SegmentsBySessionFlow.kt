/*
 * Presents a flow of segment entity lists as a flow of domain segment lists; each collect collects
 * the source through a new SegmentsBySessionCollector, which maps every emission.
 */
package com.lansavio.data.repository

import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SegmentsBySessionFlow(
    private val unsafeTransform: Flow<List<TranscriptionSegmentEntity>>,
) : Flow<List<TranscriptionSegment>> {
    override suspend fun collect(collector: FlowCollector<List<TranscriptionSegment>>) =
        unsafeTransform.collect(SegmentsBySessionCollector(collector))
}
