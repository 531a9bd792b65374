package com.lansavio.service

import com.lansavio.domain.model.CaptureState

/**
 * Decides when the recording cues sound, from the capture's state rather
 * than in the view. Whether a cue is heard is the caller's business; the
 * view only asks: what now?
 *
 * The STOP cue never comes before the START cue, at most once, and the
 * FAILED cue only when no START cue played.
 */
class RecordingCues {

    /** Which cue to play. */
    enum class Cue { START, STOP, FAILED, SETUP_DONE, NOTES_READY }

    /**
     * Null means the setting is not known yet; due() plays nothing until it is true.
     */
    private var vibrate: Boolean? = null
    private var recording = false
    private var began = false
    private var live = false
    private var captureEnded = false
    private var stopAsked = false
    private var stopped = false
    /**
     * The cue already played this recording; due() matches nothing once STOP or FAILED is set, so
     * each plays at most once.
     */
    private var played: Cue? = null

    /**
     * True when the recording ended without going live while the cue
     * setting is still unknown. The caller must pass the setting through
     * [onSetting] - otherwise the FAILED cue already due would never play.
     */
    val awaitsSetting get() = recording && vibrate == null && stopped && !live && !stopAsked

    /** Fresh start; everything before belongs to the earlier recording. */
    fun onStarted() {
        recording = true
        vibrate = null
        began = false
        live = false
        captureEnded = false
        stopAsked = false
        stopped = false
        played = null
    }

    /** What the cue setting says. May arrive after the capture has begun. */
    fun onSetting(enabled: Boolean): Cue? {
        // Only the first setting per recording counts.
        if (!recording || vibrate != null) return null
        vibrate = enabled
        return due()
    }

    /** Follows the capture state; IDLE only counts as an ending once the
     *  capture has begun. */
    fun onCapture(state: CaptureState): Cue? =
        when (state) {
            // IDLE before OPENING is the resting state before capture, not an ending.
            CaptureState.IDLE -> if (began) onCaptureEnded() else null
            CaptureState.OPENING -> {
                began = true
                null
            }
            CaptureState.LISTENING, CaptureState.TRANSCRIBING -> onLive()
        }

    /**
     * The microphone is really open. Goes live at most once, and not after
     * the capture ended or a stop.
     */
    fun onLive(): Cue? {
        if (!recording) return null
        began = true
        // Going live after any ending never produces START, so STOP cannot precede it.
        if (live || captureEnded || stopAsked || stopped) return null
        live = true
        return due()
    }

    /** The human stopped. */
    fun onStopAsked(): Cue? {
        if (!recording) return null
        if (stopAsked || stopped) return null
        stopAsked = true
        return due()
    }

    /** The recording ends. */
    fun onEnded(): Cue? {
        if (!recording) return null
        if (stopped) return null
        stopped = true
        return due()
    }

    private fun onCaptureEnded(): Cue? {
        if (!recording) return null
        if (captureEnded) return null
        captureEnded = true
        return due()
    }

    private fun due(): Cue? {
        // With the setting off or unknown the flags still advance. A setting arriving later still
        // plays START if the capture is live and nothing has ended. It still plays FAILED if the
        // recording stopped without going live.
        if (vibrate != true) return null
        val cue = when {
            // START once the microphone is live and nothing has ended yet.
            played == null && live && !captureEnded && !stopAsked && !stopped -> Cue.START
            // After START, any ending - capture ended, stop asked or
            // stopped - plays STOP.
            played == Cue.START && (captureEnded || stopAsked || stopped) -> Cue.STOP
            // The recording ended without ever going live: exactly one
            // cue covers the abort.
            played == null && stopped && !live && !stopAsked -> Cue.FAILED
            else -> null
        }
        if (cue != null) played = cue
        return cue
    }
}
