package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.SpeechSegment

// A voice detector: feeds samples in and hands detected speech segments out, front first.
interface VoiceDetector {
    fun acceptWaveform(samples: FloatArray)

    fun isSpeechDetected(): Boolean

    // The oldest detected segment not yet popped.
    fun front(): SpeechSegment

    fun pop()

    /**
     * True when no detected segment waits to be popped.
     */
    fun empty(): Boolean

    fun reset()

    // The longest speech, in samples, before the detector cuts it.
    val maxSpeechSamples: Int

    // The silence, in samples, that ends a piece of speech.
    val minSilenceSamples: Int
}
