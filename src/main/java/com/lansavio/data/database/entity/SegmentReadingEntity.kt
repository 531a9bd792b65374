package com.lansavio.data.database.entity

/**
 * score and windowId are nullable, so readers must handle readings without either value.
 */
data class SegmentReadingEntity(
    val segmentId: String,
    val sessionId: String,
    val sourceSha256: String,
    val text: String,
    val model: String,
    val score: Double?,
    val windowId: String?,
    val createdAt: Long,
)
