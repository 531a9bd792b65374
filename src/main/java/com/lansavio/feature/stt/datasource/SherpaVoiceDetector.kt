package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.SpeechSegment
import com.k2fsa.sherpa.onnx.Vad

/**
 * Adapts the sherpa-onnx Silero [com.k2fsa.sherpa.onnx.Vad] to [VoiceDetector].
 */
class SherpaVoiceDetector(private val vad: Vad) : VoiceDetector {
    override val minSilenceSamples: Int
    override val maxSpeechSamples: Int

    /**
     * For example, 0.5 s gives 8000 samples; toInt drops any fraction. These counts hold only for
     * 16 kHz input.
     */
    init {
        // The configured durations are in seconds; convert them to sample
        // counts at 16 kHz.
        minSilenceSamples = (vad.config.sileroVadModelConfig.minSilenceDuration * 16000).toInt()
        maxSpeechSamples = (vad.config.sileroVadModelConfig.maxSpeechDuration * 16000).toInt()
    }

    /**
     * This and the other overrides forward unchanged to the wrapped vad.
     */
    override fun acceptWaveform(samples: FloatArray) = vad.acceptWaveform(samples)

    override fun isSpeechDetected(): Boolean = vad.isSpeechDetected()

    override fun empty(): Boolean = vad.empty()

    override fun front(): SpeechSegment = vad.front()

    override fun pop() = vad.pop()

    override fun reset() = vad.reset()
}
