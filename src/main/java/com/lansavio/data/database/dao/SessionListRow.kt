package com.lansavio.data.database.dao

import com.lansavio.data.database.entity.TranscriptionSessionEntity

/**
 * A session with its category name and transcript and notes flags.
 */
data class SessionListRow(
    val session: TranscriptionSessionEntity,
    val categoryName: String?,
    val hasTranscript: Boolean,
    val hasNotes: Boolean,
)
