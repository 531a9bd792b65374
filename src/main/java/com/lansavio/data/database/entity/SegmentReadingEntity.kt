/*
 * Room row for segment_reading, one per segmentId because that is the primary key. Only score and
 * windowId are nullable.
 */
package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "segment_reading")
data class SegmentReadingEntity(
    @PrimaryKey val segmentId: String,
    val sessionId: String,
    val sourceSha256: String,
    val text: String,
    val model: String,
    val score: Double?,
    val windowId: String?,
    val createdAt: Long,
)
