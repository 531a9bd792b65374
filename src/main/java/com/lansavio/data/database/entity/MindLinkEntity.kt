package com.lansavio.data.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** One mind-map link: a node's points anchored to the segments they came from. */
@Entity(tableName = "mind_map_links", primaryKeys = ["node_id", "session_id"])
data class MindLinkEntity(
    @ColumnInfo(name = "node_id") val nodeId: String,
    @ColumnInfo(name = "session_id") val sessionId: String,
    val points: String,
    @ColumnInfo(name = "message_ids_csv") val segmentIds: String,
    @ColumnInfo(name = "date_created") val createdAt: Long,
)
