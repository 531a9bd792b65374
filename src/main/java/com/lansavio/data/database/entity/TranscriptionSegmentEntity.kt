/*
 * Room row holding one piece of transcribed text, tied to a session by sessionId.
 */
package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transcription_segments")
data class TranscriptionSegmentEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val text: String,
    val timestamp: Long,
    val isComplete: Boolean
)
