package com.lansavio.presentation.mindmap

/** What the recording's root should offer on open. */
internal sealed interface RecordingOpening {
    /** Straight to the detail, opened on this segment. */
    data class Open(val segmentId: String?) : RecordingOpening

    /** No segment chosen and this session is the one behind: go back. */
    data object Back : RecordingOpening

    companion object {
        /**
         * Back only with no segment and a matching behind; a null behind never matches, so it
         * opens.
         */
        fun of(behind: String?, sessionId: String, segmentId: String?): RecordingOpening =
            if (segmentId == null && behind == sessionId) Back else Open(segmentId)
    }
}
