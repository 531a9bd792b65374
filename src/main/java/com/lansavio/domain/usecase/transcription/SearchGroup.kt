package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.RecordingTitle
import com.lansavio.domain.model.SearchResult

/**
 * One session's worth of transcript search hits: the recording it belongs to plus
 * its best-matching snippet.
 *
 * @property sessionId Recording this group covers.
 * @property title Title built from the session name, category and mode via [RecordingTitle].
 * @property createdAt Recording timestamp.
 * @property query Search query the hits matched, for highlight spans by the caller.
 * @property nameMatches Whether any hit in this group matched the recording's own name.
 * @property matchCount Number of matching rows that folded into this recording.
 * @property best The matching snippet the caller shows; null for title-only groups.
 */
data class SearchGroup(
    val sessionId: String,
    val title: RecordingTitle,
    val createdAt: Long,
    val query: String,
    val nameMatches: Boolean,
    val matchCount: Int,
    val best: SearchResult?,
)
