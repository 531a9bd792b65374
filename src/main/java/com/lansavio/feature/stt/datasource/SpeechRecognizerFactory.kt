/*
 * Builds an OfflineRecognizer for a model after three checks in order: the language requirement,
 * the download and file integrity. It then attaches hotword files when the model listens for
 * words, picks an execution provider and builds the config through RecognizerConfigs. Construction
 * itself is handed to the load pacing, along with the model's files and the byte size of its ONNX
 * files.
 */
package com.lansavio.feature.stt.datasource

import android.util.Log

import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.monitor.LoadStop
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.data.monitor.SpeechModelLoadPacing
import com.lansavio.data.speech.SpeechVocabularyStore
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelDamagedException
import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileState

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Creates the configured model's [OfflineRecognizer].
 *
 * Throws IllegalStateException if the selected model has not been downloaded, ModelDamagedException if its files are
 * damaged, and IllegalArgumentException when a model that needs a language is given none.
 */
@Singleton
class SpeechRecognizerFactory @Inject constructor(
    private val downloads: ModelDownloadManager,
    private val vocabulary: SpeechVocabularyStore,
    private val sessionOptions: SpeechSessionOptions,
    private val pacing: ModelLoadPacing
) {
    fun create(
        model: SpeechModelId,
        use: RecognizerUse,
        language: String? = null,
        cancelled: () -> Boolean = { false },
        stop: () -> LoadStop? = { null }
    ): OfflineRecognizer {
        // Only models flagged languagePerStream need a language. For example, a languagePerStream
        // model with a null language throws IllegalArgumentException before any file is looked up.
        require(!model.languagePerStream || language != null) {
            "${model.id} has to be told the language"
        }

        val dir = downloads.getSttModelPath(model) ?: throw IllegalStateException(
            "Speech model ${model.id} not downloaded. Please download the model first."
        )

        // Any state other than Intact is rejected before a config is built.
        if (downloads.checkSttModel(model) != ModelFileState.Intact) {
            throw ModelDamagedException("The speech model files are damaged or incomplete")
        }

        val hotwords =
            if (RecognizerConfigs.listensForWords(model)) hotwordFiles() else null

        // The argument is true exactly when the model does not run live.
        val provider = sessionOptions.providerForLoad(!model.runsLive)
        val config = RecognizerConfigs.of(
            model = model,
            use = use,
            dir = dir,
            hotwords = hotwords,
            language = language,
            provider = provider
        )
        // Prepack is logged as on only for the provider named cpu; any other provider name is
        // printed beside off.
        Log.i(
            TAG,
            "Speech model ${model.id}: ${config.modelConfig.numThreads} threads, " +
                "${config.decodingMethod}" +
                (if (hotwords == null) "" else ", words to recognize on") +
                if (provider == "cpu") ", ORT prepack on" else ", ORT prepack off ($provider)"
        )

        val specs = SpeechModels.of(model).specs

        // The cast throws ClassCastException if the injected pacing is not a
        // SpeechModelLoadPacing. The recognizer is built only inside the lambda given to the
        // pacing.
        return (pacing as SpeechModelLoadPacing).loadFor(
            use = use,
            name = model.id,
            files = specs.map { File(dir, it.name) },
            parseBytes = parseBytesOf(specs.map { File(dir, it.name) to it.format }),
            cancelled = cancelled,
            stop = stop
        ) {
            OfflineRecognizer(null, config)
        }
    }

    private fun hotwordFiles(): HotwordFiles? {
        // A missing vocabulary degrades to unbiased decoding rather than failing the load.
        val provisioned = downloads.speechVocabularyFile() ?: return null
        val lexicon = vocabulary.hotwordsFile() ?: return null

        // Both the provisioned file and the lexicon must exist, and they are passed on by absolute
        // path.
        return HotwordFiles(provisioned.absolutePath, lexicon.absolutePath)
    }

    /**
     * parseBytesOf sums on-disk lengths of Onnx-format files only; two ONNX files of 100 and 50
     * bytes plus a token file give 150.
     */
    companion object {
        private const val TAG = "SpeechRecognizers"

        /** Total size of the ONNX files among [files]. */
        fun parseBytesOf(files: List<Pair<File, ModelFileFormat>>): Long =
            files.filter { it.second == ModelFileFormat.Onnx }
                .sumOf { it.first.length() }
    }
}
