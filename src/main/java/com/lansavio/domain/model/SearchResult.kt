package com.lansavio.domain.model

/** One row that matched a search, with the recording it belongs to. */
data class SearchResult(
    val sessionId: String,
    val sessionName: String?,
    val categoryName: String?,
    val mode: RecordingMode,
    val createdAt: Long,
    val matchQuery: String,
    val matchSource: SearchMatchSource,
    val snippet: String,
    /** The matched line, for a hit in the lines. */
    val segmentId: String? = null,
)
