package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** LLM-generated insight for a session. */
@Entity(tableName = "llm_insights")
data class LlmInsightEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    /** Short title. */
    val title: String? = null,
    val content: String,
    /** Tasks found for this insight, or null. */
    val tasks: String? = null,
    val timestamp: Long,
    /** Segments feeding this insight. */
    val sourceSegmentIds: String,
    /** User-edit timestamp, null when not edited. */
    val editedAt: Long? = null,
)
