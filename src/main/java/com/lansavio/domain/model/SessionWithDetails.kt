/*
 * Groups a session with its segments and insights; both derived values count only segments whose
 * `isComplete()` returns true.
 */
package com.lansavio.domain.model

data class SessionWithDetails(
    val session: TranscriptionSession,
    val segments: List<TranscriptionSegment>,
    val insights: List<LlmInsight>
) {
    /**
     * Joins the texts with single spaces and trims the result, recomputing it on every read.
     */
    val fullTranscription: String
        get() = segments
            .filter { it.isComplete() }
            .joinToString(" ") { it.text }
            .trim()

    val completeSegmentCount: Int
        get() = segments.count { it.isComplete() }
}
