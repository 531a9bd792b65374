package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.SessionListItem

/**
 * Decides which sessions the list shows. Empty sessions are hidden, except the
 * one that is being recorded right now.
 */
object RecordingVisibility {

    /** Shortest duration an empty session needs to stay visible. See [holdsNothing]. */
    const val MIN_KEPT_DURATION_MS = 2_000L

    /** The id of the session currently being captured, if any. */
    fun recordingNowId(capturingSessionId: String?): String? = capturingSessionId

    /**
     * The sessions to show: every session that holds something, plus the one
     * being recorded now even if it holds nothing yet.
     */
    fun visible(items: List<SessionListItem>, recordingNowId: String?): List<SessionListItem> =
        items.filter { it.session.id == recordingNowId || !holdsNothing(it) }

    /**
     * True for a session with no transcript, no notes and less than
     * [MIN_KEPT_DURATION_MS] of recording.
     */
    fun holdsNothing(item: SessionListItem): Boolean =
        !item.hasTranscript && !item.hasNotes && item.session.durationMs < MIN_KEPT_DURATION_MS
}
