package com.lansavio.data.database.entity

/**
 * sourceSegmentIds is one String, so any multiple ids must be encoded within it.
 */
data class NoteKeptBeforeRedoEntity(
    val id: String,
    val sessionId: String,
    val title: String?,
    val content: String,
    val tasks: String?,
    val timestamp: Long,
    val sourceSegmentIds: String,
    val editedAt: Long?,
)
