// Stand-in for sherpa-onnx's offline (non-streaming) speech recognizer and its configs (Kotlin API over the
// native engine). It reads no model: the text of each stretch is computed from its samples, one word per
// 200 ms whose sound is picked by that stretch's zero-crossing rate and level.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.log10
import kotlin.math.sqrt

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OfflineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")

data class OfflineNemoEncDecCtcModelConfig(var model: String = "")

data class OfflineCohereTranscribeModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "",
    var punctuation: Boolean = false,
    var useInverseTextNormalization: Boolean = false,
)

data class OfflineModelConfig(
    var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    var nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    var cohereTranscribe: OfflineCohereTranscribeModelConfig = OfflineCohereTranscribeModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var modelType: String = "",
    var modelingUnit: String = "",
    var bpeVocab: String = "",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
    var maxActivePaths: Int = 4,
    var hotwordsFile: String = "",
    var hotwordsScore: Float = 1.5f,
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

/**
 * The asset manager and the model paths in config are ignored here, whereas sherpa-onnx loads its
 * model files from them when it is built.
 */
class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    private val results = HashMap<OfflineStream, String>()

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val step = stream.sampleRate / 5
        val words = (0 until stream.samples.size / step).map { i ->
            val part = stream.samples.copyOfRange(i * step, (i + 1) * step)
            val crossings = (1 until part.size).count { (part[it - 1] < 0f) != (part[it] < 0f) }
            val db = 20 * log10(sqrt(part.sumOf { (it * it).toDouble() } / part.size).coerceAtLeast(1e-9))
            SOUNDS[crossings * 4 / step % SOUNDS.size] + if (db > -12) "a" else "o"
        }
        results[stream] = words.joinToString(" ")
    }

    /**
     * A result is removed once it is read, so a second call for the same stream gives empty text,
     * whereas sherpa-onnx returns the stream's result again.
     */
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(results.remove(stream).orEmpty())

    fun release() = results.clear()

    private companion object {
        val SOUNDS = listOf("m", "l", "t", "s")
    }
}
