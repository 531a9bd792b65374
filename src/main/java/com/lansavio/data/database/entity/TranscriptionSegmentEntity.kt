package com.lansavio.data.database.entity

data class TranscriptionSegmentEntity(
    val id: String,
    val sessionId: String,
    val text: String,
    val timestamp: Long,
    val isComplete: Boolean
)
