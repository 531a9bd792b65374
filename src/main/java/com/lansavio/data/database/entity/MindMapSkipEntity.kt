package com.lansavio.data.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** Marker that the mind map was skipped for a session at this text size. */
@Entity(
    tableName = "mind_map_skips",
    primaryKeys = ["session_id", "chars"],
)
/**
 * Keyed by session and chars, so each text size gets its own marker.
 */
data class MindMapSkipEntity(
    @ColumnInfo(name = "session_id") val sessionId: String,
    val chars: Int,
    @ColumnInfo(name = "date_created") val readAt: Long,
)
