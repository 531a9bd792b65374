package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.SpeechModelId

/**
 * Transcribing and switching the model the user listens with. Pure domain types only, so a test
 * can drive this with a fake.
 */
interface LiveSpeech {
    /** The model the microphone loaded. */
    fun model(): SpeechModelId

    /** Hints the recognizer about performance. */
    fun hintPerformance()

    /** The model a due switch wants to load, or null when no switch is due. */
    fun switchDue(): SpeechModelId?

    /**
     * Loads [model] and swaps to it. Returns whether it swapped.
     */
    suspend fun switchTo(model: SpeechModelId): Boolean

    /**
     * Decodes one segment's samples to text at [speed].
     */
    suspend fun decode(
        samples: FloatArray,
        speed: DecodeSpeed?,
    ): String

    /**
     * Loads and returns the voice detector.
     */
    suspend fun load(): VoiceDetector
}
