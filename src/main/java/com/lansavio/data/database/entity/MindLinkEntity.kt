package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One mind-map link: a node's points anchored to the segments they came from. */
@Entity(tableName = "mind_map_links")
data class MindLinkEntity(
    @PrimaryKey val nodeId: String,
    val sessionId: String,
    val points: String,
    val segmentIds: String,
    val createdAt: Long,
)
