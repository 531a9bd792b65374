/*
 * Room maps each result row here, reading the session's columns through @Embedded plus a nullable
 * category name and transcript and notes flags.
 */
package com.lansavio.data.database.dao

import androidx.room.Embedded
import com.lansavio.data.database.entity.TranscriptionSessionEntity

data class SessionListRow(
    @Embedded val session: TranscriptionSessionEntity,
    val categoryName: String?,
    val hasTranscript: Boolean,
    val hasNotes: Boolean,
)
