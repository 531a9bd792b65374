package com.lansavio.feature.stt.datasource

import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase

import java.util.concurrent.atomic.AtomicLong

/**
 * Whether a recording might hold speech when its take ends.
 *
 * Any one of these signals is enough: recognized words, an utterance that began and was not closed, audio that the capture
 * dropped, or a decoder that has fallen more than [KEEPING_PACE_SAMPLES] behind the audio it was given.
 *
 * The flags are volatile and the backlog is atomic because they are written and read from different threads.
 */
class SpeechEvidence {

    /** Words are out: a recording that produced any did not swallow speech. */
    @Volatile
    private var words = false

    /** An utterance has begun and has not yet been closed. */
    @Volatile
    private var openUtterance = false

    /** The capture dropped audio; whether that audio held speech is not knowable after the fact. */
    @Volatile
    private var dropped = false

    /**
     * How far the decoder lags behind the microphone, in samples: grows with [audioRecorded], shrinks with [audioHeard].
     */
    private val unheard = AtomicLong()

    /** Decoder output; if it holds speech, the recording counts as having words. */
    fun givingOut(text: String) {
        // Never cleared once set, so later text that fails holdsSpeech does not undo earlier
        // words.
        if (DiscardSilentRecordingUseCase.holdsSpeech(text)) words = true
    }

    /** An utterance began. */
    fun utteranceBegan() {
        openUtterance = true
    }

    /** An utterance ended; the open-utterance flag is cleared only while [running]. */
    fun utteranceEnded(running: Boolean) {
        // An end that arrives when not running leaves the flag set, so the take still counts as
        // possibly holding speech.
        if (running) openUtterance = false
    }

    /**
     * Nothing clears this, so a single drop marks the whole take.
     */
    fun audioDropped() {
        dropped = true
    }

    /** Audio was handed to the decoder. */
    fun audioRecorded(samples: Int) {
        // addAndGet keeps adds and subtractions from different threads from losing each other's
        // updates.
        unheard.addAndGet(samples.toLong())
    }

    /** [samples] were decoded, retiring as much backlog. */
    fun audioHeard(samples: Int) {
        // Example: 16,000 recorded and 14,000 heard leaves 2,000, which is over 1,600, so the
        // recording may hold speech.
        unheard.addAndGet(-samples.toLong())
    }

    /**
     * Whether to treat the recording as possibly-speech; a single one of the signals carries it.
     */
    val mayHaveHeardSpeech: Boolean
        get() = words || openUtterance || dropped || unheard.get() > KEEPING_PACE_SAMPLES

    private companion object {
        /** Backlog, in samples, up to which the decoder counts as keeping pace. */
        const val KEEPING_PACE_SAMPLES = 1_600
    }
}
