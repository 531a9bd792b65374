// Stand-in for sherpa-onnx's voice-activity detector (Kotlin API over the Silero VAD model): a window is
// speech when the level (RMS) of its samples passes the configured threshold.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

data class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var maxSpeechDuration: Float = 5.0f,
    var windowSize: Int = 512,
)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16000,
)

class SpeechSegment(val start: Int, val samples: FloatArray)

/** The config of VAD model [type]; 0 is the Silero model shipped as the asset silero_vad.onnx. */
fun getVadModelConfig(type: Int): VadModelConfig? =
    if (type == 0) VadModelConfig(SileroVadModelConfig(model = "silero_vad.onnx")) else null

class Vad(assetManager: AssetManager? = null, var config: VadModelConfig) {
    private val segments = ArrayDeque<SpeechSegment>()
    private var pending = FloatArray(0)
    private var speech = ArrayList<Float>()
    private var speechStart = 0
    private var silence = 0
    private var position = 0
    private var inSpeech = false

    fun acceptWaveform(samples: FloatArray) {
        val window = config.sileroVadModelConfig.windowSize
        pending += samples
        var at = 0
        while (at + window <= pending.size) {
            step(pending.copyOfRange(at, at + window))
            at += window
        }
        pending = pending.copyOfRange(at, pending.size)
    }

    private fun step(window: FloatArray) {
        val silero = config.sileroVadModelConfig
        val rms = sqrt(window.sumOf { (it * it).toDouble() } / window.size)
        val loud = rms > silero.threshold
        if (loud) {
            if (!inSpeech) { inSpeech = true; speechStart = position; speech.clear() }
            speech.addAll(window.toList())
            silence = 0
        } else if (inSpeech) {
            silence += window.size
            speech.addAll(window.toList())
            if (silence >= silero.minSilenceDuration * config.sampleRate) close(speech.size - silence)
        }
        position += window.size
        if (inSpeech && speech.size >= silero.maxSpeechDuration * config.sampleRate) close(speech.size)
    }

    // Ends the open stretch, keeping its first [length] samples (the trailing silence is left out).
    private fun close(length: Int) {
        segments.addLast(SpeechSegment(speechStart, speech.subList(0, length).toFloatArray()))
        speech = ArrayList(); inSpeech = false; silence = 0
    }

    fun isSpeechDetected(): Boolean = inSpeech

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() { segments.removeFirst() }

    fun reset() {
        segments.clear(); pending = FloatArray(0); speech = ArrayList(); inSpeech = false; silence = 0
    }

    fun release() = reset()
}
