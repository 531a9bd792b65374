package com.lansavio.data.repository

import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.model.TranscriptionSession

/**
 * Builds a fresh [TranscriptionSession] from user-provided /
 * default values.
 */
fun newRecording(
    id: String,
    now: Long,
    name: String?,
    mode: RecordingMode,
    outputLanguage: String?,
    insightStrategy: InsightStrategy,
    topic: String?,
    zoneId: String,
    language: RecordingLanguage,
): TranscriptionSession = TranscriptionSession(
    id,
    name,
    now,
    now,
    mode,
    "",
    outputLanguage,
    insightStrategy = insightStrategy,
    topic = topic?.takeIf { it.isNotBlank() },
    timezoneId = zoneId,
    liveModelId = language.liveModel.id,
    language = language,
)

// Combines a session with its segments and insights; null when the session is missing.
internal fun toSessionWithDetails(
    sessionEntity: TranscriptionSessionEntity?,
    segmentEntities: List<TranscriptionSegmentEntity>,
    insightEntities: List<LlmInsightEntity>,
): SessionWithDetails? = if (sessionEntity != null) {
    // Segments and insights keep the order given, and empty lists give a session with no details.
    // Their ids are never matched against the session here.
    SessionWithDetails(
        session = sessionEntity.toDomain(),
        segments = segmentEntities.map { it.toDomain() },
        insights = insightEntities.map { it.toDomain() },
    )
} else {
    // Segment and insight lists are dropped when the session entity is null, even if they are
    // non-empty.
    null
}
