package com.lansavio.data.repository

import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.domain.model.TranscriptionSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow for getSession(): maps the entity (or null) to the domain session.
internal class SessionFlow(
    private val unsafeTransform: Flow<TranscriptionSessionEntity?>,
) : Flow<TranscriptionSession?> {
    /**
     * Collecting this flow collects the wrapped entity flow once, with one mapped emission per
     * upstream value.
     */
    override suspend fun collect(collector: FlowCollector<TranscriptionSession?>) =
        unsafeTransform.collect(SessionCollector(collector))
}
