/*
 * Pairs a session with its optional category name and two content flags; `title` is rebuilt
 * through `RecordingTitle.of` on every read.
 */
package com.lansavio.domain.model

/**
 * Everything a library row needs.
 */
data class SessionListItem(
    val session: TranscriptionSession,
    val categoryName: String? = null,
    val hasTranscript: Boolean,
    val hasNotes: Boolean,
) {
    val title: RecordingTitle
        get() = RecordingTitle.of(session.name, categoryName, session.mode)
}
