package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineCohereTranscribeModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.lansavio.domain.model.SpeechModelId

/** Builds the sherpa-onnx recognizer configuration for each model's assets. */
object RecognizerConfigs {
    /** The config for [model] from the assets in [dir]; hotwords only reach models that listen for words. */
    fun of(
        model: SpeechModelId,
        use: RecognizerUse,
        dir: String,
        hotwords: HotwordFiles?,
        language: String?,
        provider: String = "cpu",
    ): OfflineRecognizerConfig = when (model) {
        // Both Parakeet ids use the same asset layout, but only PARAKEET_V3 gets hotwords; they
        // are dropped for PARAKEET_V2_EN.
        SpeechModelId.PARAKEET_V3,
        SpeechModelId.PARAKEET_V2_EN,
        -> parakeet(dir, use, hotwords?.takeIf { listensForWords(model) }, provider)
        // Only Cohere receives the language; hotwords never reach it.
        SpeechModelId.COHERE_TRANSCRIBE -> cohere(dir, use, language, provider)
        // The NeMo CTC model gets neither hotwords nor a language.
        SpeechModelId.INDICCONFORMER_ML -> nemoCtc(dir, use, provider)
    }

    /** Whether [model] is biased by hotwords. */
    fun listensForWords(model: SpeechModelId): Boolean = model == SpeechModelId.PARAKEET_V3

    /** The Parakeet transducer; with hotwords it decodes by modified beam search. */
    private fun parakeet(
        dir: String,
        use: RecognizerUse,
        hotwords: HotwordFiles?,
        provider: String,
    ): OfflineRecognizerConfig {
        // Expects int8 encoder, decoder and joiner files plus tokens.txt directly in dir.
        val modelConfig = OfflineModelConfig(
            transducer = OfflineTransducerModelConfig(
                encoder = "$dir/encoder.int8.onnx",
                decoder = "$dir/decoder.int8.onnx",
                joiner = "$dir/joiner.int8.onnx",
            ),
            tokens = "$dir/tokens.txt",
            modelType = "nemo_transducer",
            provider = provider,
            numThreads = use.threads,
            // Hotwords are encoded into bpe subwords with the model's vocabulary.
            modelingUnit = if (hotwords != null) "bpe" else "",
            bpeVocab = hotwords?.vocabulary.orEmpty(),
        )
        // Without hotwords, the recognizer keeps the library's default decoding method.
        return if (hotwords == null) {
            OfflineRecognizerConfig(modelConfig = modelConfig)
        } else {
            // Hotword biasing needs modified beam search, with up to MAX_ACTIVE_PATHS paths and a
            // boost of HOTWORDS_SCORE.
            OfflineRecognizerConfig(
                modelConfig = modelConfig,
                decodingMethod = "modified_beam_search",
                maxActivePaths = MAX_ACTIVE_PATHS,
                hotwordsFile = hotwords.words,
                hotwordsScore = HOTWORDS_SCORE,
            )
        }
    }

    /** The NeMo CTC model with greedy search; it takes no hotwords. */
    internal fun nemoCtc(dir: String, use: RecognizerUse, provider: String): OfflineRecognizerConfig =
        OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = NEMO_CTC_FEATURES),
            modelConfig = OfflineModelConfig(
                nemo = OfflineNemoEncDecCtcModelConfig(model = "$dir/model.int8.onnx"),
                tokens = "$dir/tokens.txt",
                provider = provider,
                numThreads = use.threads,
            ),
            decodingMethod = GREEDY_SEARCH,
        )

    /** Cohere Transcribe with punctuation and inverse text normalization; a null language is passed as empty. */
    private fun cohere(dir: String, use: RecognizerUse, language: String?, provider: String): OfflineRecognizerConfig =
        OfflineRecognizerConfig(
            modelConfig = OfflineModelConfig(
                cohereTranscribe = OfflineCohereTranscribeModelConfig(
                    encoder = "$dir/encoder.int8.onnx",
                    decoder = "$dir/decoder.int8.onnx",
                    language = language.orEmpty(),
                    punctuation = true,
                    useInverseTextNormalization = true,
                ),
                tokens = "$dir/tokens.txt",
                provider = provider,
                numThreads = use.threads,
            ),
        )

    /**
     * The decoding method name given to sherpa-onnx for the NeMo CTC model.
     */
    const val GREEDY_SEARCH = "greedy_search"

    /** Boost given to hotwords. */
    const val HOTWORDS_SCORE = 1.5f

    /** Beam width for hotword-biased decodes. */
    const val MAX_ACTIVE_PATHS = 4

    /** Feature dimension the NeMo CTC model takes. */
    const val NEMO_CTC_FEATURES = 80
}
