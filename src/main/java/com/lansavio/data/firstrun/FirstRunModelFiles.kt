/*
 * Answers first-run questions about model files: the expected size, the bytes already stored,
 * integrity, deletion and free space. Like the download side, each per-part method resolves the
 * part through FirstRunModels in speech, reader, AI order. It then delegates to
 * ModelDownloadManager, ModelFileInspector or the model config tables. A part with no model at all
 * fails checkNotNull.
 */
package com.lansavio.data.firstrun

import com.lansavio.data.config.ReaderModels
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.datasource.ModelFileInspector
import com.lansavio.domain.firstrun.FilesCheck
import com.lansavio.domain.firstrun.FirstRunFiles
import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.SpeechFiles
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileState
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FirstRunModelFiles @Inject constructor(
    private val files: ModelDownloadManager,
    private val storage: StorageCheck,
    private val models: FirstRunModels
) : FirstRunFiles {

    override fun bytes(part: FirstRunPart): Long {
        models.speechModel(part)?.let { return SpeechModels.of(it).bytes }
        models.readerModel(part)?.let { return ReaderModels.of(it).bytes }
        val variant = checkNotNull(models.aiModel(part))
        val spec = modelConfigForVariant(variant).llmSpec
        // Falls back from the spec's exact bytes to APPROXIMATE_BYTES, then to the spec's minimum;
        // for example, IQ4_NL without an exact size gives 650,000,000.
        return spec.bytes ?: APPROXIMATE_BYTES[variant] ?: spec.minBytes
    }

    /**
     * Looks only at PARAKEET_V3: MISSING if it is not downloaded, CHECKED only when a check is
     * asked for and the files are Intact, else PRESENT, which also covers a failed check.
     */
    override fun speech(check: Boolean): SpeechFiles = when {
        !files.isSttModelDownloaded(SpeechModelId.PARAKEET_V3) -> SpeechFiles.MISSING
        check && files.checkSttModel(SpeechModelId.PARAKEET_V3) == ModelFileState.Intact ->
            SpeechFiles.CHECKED
        else -> SpeechFiles.PRESENT
    }

    override fun checked(part: FirstRunPart): Boolean {
        models.speechModel(part)?.let {
            return files.checkSttModel(it) == ModelFileState.Intact
        }
        models.readerModel(part)?.let { return files.readerModelVerified(it) }
        // An AI model counts as checked only when its finished file path exists and the inspector
        // finds the file Intact.
        val path = files.getLlmModelPath(
            modelConfigForVariant(checkNotNull(models.aiModel(part))).llmFilename
        ) ?: return false
        return ModelFileInspector.aiModel(File(path)) == ModelFileState.Intact
    }

    /**
     * Only reader models get a verification that stop can interrupt; other parts run checked once
     * and map the result to PASSED or FAILED.
     */
    override fun verify(part: FirstRunPart, stop: () -> Boolean): FilesCheck {
        val reader = models.readerModel(part)
            ?: return if (checked(part)) FilesCheck.PASSED else FilesCheck.FAILED
        return files.verifyReaderModel(reader, stop)
    }

    override fun bytesOnPhone(part: FirstRunPart): Long {
        models.speechModel(part)?.let { return files.speechModelBytesOnPhone(it) }
        models.readerModel(part)?.let { return files.readerModelBytesOnPhone(it) }
        val name = modelConfigForVariant(checkNotNull(models.aiModel(part))).llmFilename
        // Adds the finished file's length to any partial download bytes, so an interrupted
        // download still counts; a missing finished file adds 0.
        val finished = files.getLlmModelPath(name)?.let { File(it).length() } ?: 0L
        return finished + files.llmPartialBytes(name)
    }

    /**
     * True if any installed variant writes live notes, not only this device's recommended one.
     */
    override fun aiModelOnPhone(): Boolean =
        files.installedLlmVariants().any { it.writesLiveNotes }

    override fun discard(part: FirstRunPart) {
        models.speechModel(part)?.let { files.deleteSttModel(it); return }
        models.readerModel(part)?.let { files.deleteReaderModel(it); return }
        files.deleteLlmModel(modelConfigForVariant(checkNotNull(models.aiModel(part))).llmFilename)
    }

    override fun freeBytes(): Long = storage.freeBytes()

    private companion object {
        // Approximate sizes for variants whose spec records none.
        private val APPROXIMATE_BYTES = mapOf(LlmModelVariant.IQ4_NL to 650_000_000L)
    }
}
