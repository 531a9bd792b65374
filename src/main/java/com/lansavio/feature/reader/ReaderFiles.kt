package com.lansavio.feature.reader

import com.lansavio.data.config.ReaderModels
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.reader.ReaderGraphs
import java.io.File

/**
 * Where one model's files are, and how to check them.
 */
class ReaderFiles(
    /** The model's id. */
    val name: String,
    val dir: File,
    /** What building these graphs costs, per prepacking strategy. */
    private val packed: PackedBytes,
    /** Every file the model needs, graphs and tokenizer. */
    val loadFiles: List<File>,
    val check: () -> ModelFileState,
) {
    /** The graphs the engine loads. */
    val graphs: ReaderGraphs
        get() = ReaderGraphs(
            File(dir, "encoder_model.onnx"),
            File(dir, "decoder_model.onnx"),
            File(dir, "decoder_with_past_model.onnx"),
        )

    /**
     * These paths are only built from dir; nothing here checks that the files exist.
     */
    val sourcePieces: File
        get() = File(dir, "model.SRC")
    val sourceVocabulary: File
        get() = File(dir, "dict.SRC.json")
    val targetVocabulary: File
        get() = File(dir, "dict.TGT.json")

    val config: File
        get() = File(dir, "config.json")

    /** Everything the tokenizer reads. */
    fun tokenizerFiles(): List<File> = listOf(sourcePieces, sourceVocabulary, targetVocabulary)

    companion object {
        // The directory is resolved once, but check calls the download manager again on every use.
        fun of(downloads: ModelDownloadManager, model: ReaderModelId): ReaderFiles {
            val directory = downloads.readerModelDir(model)
            // loadFiles takes its names from the model's spec, while graphs and tokenizer paths
            // use fixed names under dir.
            return ReaderFiles(
                name = model.id,
                dir = directory,
                packed = PackedBytes.of(model),
                loadFiles = ReaderModels.of(model).files.map { File(directory, it.spec.name) },
                check = { downloads.checkReaderModel(model) },
            )
        }
    }

    /** The bytes packed at load under this arm. */
    fun parseBytes(arm: ReaderArm): Long = packed.of(arm)
}
