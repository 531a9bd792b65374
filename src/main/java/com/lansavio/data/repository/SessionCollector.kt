package com.lansavio.data.repository

import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.domain.model.TranscriptionSession
import kotlinx.coroutines.flow.FlowCollector

internal class SessionCollector(
    private val collector: FlowCollector<TranscriptionSession?>,
) : FlowCollector<TranscriptionSessionEntity?> {
    /**
     * A null entity is forwarded as null, not skipped, so every upstream emission reaches the
     * collector.
     */
    override suspend fun emit(value: TranscriptionSessionEntity?) {
        collector.emit(value?.toDomain())
    }
}
