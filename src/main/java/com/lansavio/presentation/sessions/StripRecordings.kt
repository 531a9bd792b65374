package com.lansavio.presentation.sessions

import com.lansavio.domain.model.SessionListItem

/**
 * Counts for the sessions strip. The capture in progress is never one of them. withWords counts the
 * saved recordings that have a transcript. withNotes lists the ids of saved recordings that have notes
 * and aren't finishing, oldest first. lastEndedAtMs is the latest end (createdAt + durationMs) of any
 * saved recording, and 0 with nothing saved.
 */
data class StripRecordings(
    val withWords: Int = 0,
    val withNotes: List<String> = emptyList(),
    val lastEndedAtMs: Long = 0L,
) {
    /**
     * Example: a recording created at 1000 lasting 500 ends at 1500, so lastEndedAtMs is 1500.
     */
    companion object {
        fun of(items: List<SessionListItem>, capturingId: String?, finishing: Set<String>): StripRecordings {
            // A null capturingId excludes nothing. Without this filter, the capture in progress
            // would be counted.
            val saved = items.filter { it.session.id != capturingId }
            return StripRecordings(
                withWords = saved.count { it.hasTranscript },
                withNotes = saved
                    .filter { it.hasNotes && it.session.id !in finishing }
                    .sortedBy { it.session.createdAt }
                    .map { it.session.id },
                lastEndedAtMs = saved.maxOfOrNull { it.session.createdAt + it.session.durationMs } ?: 0L,
            )
        }
    }
}
