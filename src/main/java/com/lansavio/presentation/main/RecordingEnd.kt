package com.lansavio.presentation.main

import com.lansavio.domain.repository.MicrophoneLostException
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase

/**
 * Tracks what happened during a recording session, so that leaving the screen
 * can decide whether the session is discarded or finished.
 *
 * Once there has been a capture of our own, the inputs to [opened] are no
 * longer consulted.
 */
class RecordingEnd {
    private var captured = false
    private var capturing = false
    /** Where the session has already been disposed of — a second pass must be a no-op. */
    private var dealtWith = false
    private var heard = false
    private var recognizerFailed = false
    private var heldBefore = false

    /** Whether a capture has been started in this session. */
    val hasCaptured: Boolean get() = captured

    /** Call on every open. [storedLengthMs] is the stored length, [hasLines] whether lines are already held. */
    fun opened(storedLengthMs: Long, hasLines: Boolean) {
        // Frozen at the last open before our first capture; later opens cannot change it.
        if (!captured) heldBefore = storedLengthMs > 0 || hasLines
    }

    /** The engine reported ownership of the open. */
    fun captureStarted() {
        captured = true
        capturing = true
    }

    /** A start failed; [current] tells whether it concerns the session being tracked. */
    fun captureFailed(error: Throwable, current: Boolean, recognizerHeard: Boolean) {
        // A lost microphone does not count as a recognizer failure.
        if (error !is MicrophoneLostException) recognizerFailed = true
        if (recognizerHeard) heard = true
        // A failure from another session leaves our own capture marked as running.
        if (current) capturing = false
    }

    /** Our session stopped on its own (recognizer end, or a failed restart). */
    fun captureStopped(held: String, recognizerHeard: Boolean) {
        capturing = false
        if (recognizerHeard || DiscardSilentRecordingUseCase.holdsSpeech(held)) heard = true
    }

    /** Marks the session as disposed of, so a later close does nothing. */
    fun handedToFinishing() { dealtWith = true }

    /** Facts to finish with when a stop does the finishing. */
    fun atStop(): Facts =
        Facts(captured = true, heard = heard, mayLackSpeech = recognizerFailed || heldBefore)

    /**
     * Facts to decide the session's fate with when the screen closes, or null
     * when the session has already been dealt with.
     *
     * @param recognizerHeard read only while our own capture is still running.
     */
    fun atClose(
        onScreen: String?,
        recognizerHeard: () -> Boolean,
    ): Facts? {
        if (dealtWith) return null
        // Clearing capturing means a repeated close never reads recognizerHeard again.
        if (capturing) {
            capturing = false
            if (recognizerHeard()) heard = true
        }
        // A null screen text is checked as an empty one.
        if (DiscardSilentRecordingUseCase.holdsSpeech(onScreen.orEmpty())) heard = true
        return Facts(captured, heard, recognizerFailed || heldBefore)
    }

    /**
     * The whole departure: the session is discarded when [deleteIfSilent]
     * reports so, otherwise a captured session is passed on to [handOff].
     *
     * @return whether the session was discarded
     */
    suspend fun close(
        onScreen: String?,
        recognizerHeard: () -> Boolean,
        deleteIfSilent: suspend (Facts) -> Boolean,
        handOff: suspend () -> Unit,
    ): Boolean {
        val facts = atClose(onScreen, recognizerHeard) ?: return false
        val deleted = deleteIfSilent(facts)
        // Only a discard marks the session as disposed of here; after a hand-off, a later close
        // builds facts again.
        if (deleted) handedToFinishing()
        else if (facts.captured) handOff()
        return deleted
    }

    data class Facts(val captured: Boolean, val heard: Boolean, val mayLackSpeech: Boolean)
}
