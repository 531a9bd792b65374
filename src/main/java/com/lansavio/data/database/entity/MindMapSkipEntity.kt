package com.lansavio.data.database.entity

import androidx.room.Entity

/** Marker that the mind map was skipped for a session at this text size. */
@Entity(
    tableName = "mind_map_skips",
    primaryKeys = ["sessionId", "chars"],
)
/**
 * Keyed by session and chars, so each text size gets its own marker.
 */
data class MindMapSkipEntity(
    val sessionId: String,
    val chars: Int,
    val readAt: Long,
)
