package com.lansavio.presentation.main

import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.repository.MicrophoneLostException

/**
 * Passes capture failures on to [end] and remembers whether any of them was the
 * recognizer's doing rather than a lost microphone.
 */
class TranscriptGaps(private val end: RecordingEnd) {

    /** Whether a failure other than a lost microphone has been reported. */
    var recognizerFailed: Boolean = false
        private set

    /**
     * Ends what is in flight, and remembers when it was not a lost microphone.
     */
    fun captureFailed(error: Throwable, current: Boolean, recognizerHeard: Boolean) {
        // The flag only ever turns on and is set before end hears of the failure; cut-offs from
        // this class come through here too.
        if (error !is MicrophoneLostException) recognizerFailed = true
        end.captureFailed(error, current, recognizerHeard)
    }

    /**
     * The capture did not finish draining in time.
     *
     * Ignored while the capture is still opening.
     */
    fun drainTimedOut(state: CaptureState) {
        // A drain timeout is always reported as not heard by the recognizer.
        if (state != CaptureState.OPENING) cutOff("The capture did not end in time", recognizerHeard = false)
    }

    /**
     * The recorder closed out from under us.
     *
     * Only counts as a cut-off while the capture is still listening.
     */
    fun closedWhileCapturing(state: CaptureState, recognizerHeard: () -> Boolean) {
        // recognizerHeard is only asked once the capture is known to be listening.
        if (state == CaptureState.LISTENING) cutOff(
            "The recorder closed before the speech model was in",
            recognizerHeard(),
        )
    }

    /** Reports the current capture as cut off for [reason]. */
    private fun cutOff(reason: String, recognizerHeard: Boolean) =
        captureFailed(CaptureCutOffException(reason), current = true, recognizerHeard)
}
