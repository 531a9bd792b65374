package com.lansavio.domain.finish

import com.lansavio.domain.usecase.finish.FinishStep

/**
 * What finishing is doing for one session, as shown on screen.
 */
data class FinishingStatus(
    val sessionId: String,
    val phase: Phase,
    /** The step that is running, if any. */
    val step: FinishStep? = null,
    /** Position of the work the step is on. */
    val position: Int = 0,
    /** Transcription progress, if known. */
    val transcript: TranscriptProgress? = null,
    /** Whether the session has no notes to produce. */
    val noNotes: Boolean = false,
) {
    /**
     * Only phase lacks a default, so a bare status names just the session and phase, with position
     * zero.
     */
    enum class Phase { WAITING, RUNNING, WAITS_FOR_RECORDING, WAITS_FOR_MODEL }
}
