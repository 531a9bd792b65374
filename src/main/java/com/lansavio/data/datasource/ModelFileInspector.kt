package com.lansavio.data.datasource

import com.lansavio.data.config.SpeechModels
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.modelfile.ModelFileCheck
import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec
import com.lansavio.domain.modelfile.ModelFileState
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Probe of installed model files: size via [File.length] and the first header bytes, fed to
 * [ModelFileCheck].
 */
object ModelFileInspector {

    fun speechModel(dir: File, specs: List<ModelFileSpec> = SpeechModels.PARAKEET_V3.specs): ModelFileState =
        files(dir, specs)

    fun speechModelReport(dir: File, specs: List<ModelFileSpec> = SpeechModels.PARAKEET_V3.specs): String =
        filesReport(dir, specs)

    /**
     * Each spec is checked on its own file; combine folds those per-file states into one.
     */
    fun files(dir: File, specs: List<ModelFileSpec>): ModelFileState =
        ModelFileCheck.combine(specs.map { inspect(File(dir, it.name), it) })

    /**
     * What the checker was given, human-readable, in the same order as [files].
     */
    fun filesReport(dir: File, specs: List<ModelFileSpec>): String =
        specs.joinToString("; ") { spec ->
            val file = File(dir, spec.name)
            // Only a regular file reports a size; a missing path or a directory prints "absent".
            val size = if (file.isFile) file.length() else null
            "${spec.name} ${size ?: "absent"}/${spec.bytes ?: ">=${spec.minBytes}"} ${inspect(file, spec)}"
        }

    /**
     * State of the installed [file] for its declared catalog spec.
     */
    fun aiModel(file: File): ModelFileState =
        inspect(file, aiModelSpec(file.name))

    internal fun inspect(file: File, spec: ModelFileSpec): ModelFileState {
        val size = file.takeIf { it.isFile }?.length()
        // Absent or zero-length files skip the read and get an empty header; an unreadable file
        // gives a null header.
        val header = if (size != null && size > 0L) readHeader(file) else ByteArray(0)
        return ModelFileCheck.check(spec, size, header)
    }

    /** The [ModelFileSpec] for an installed AI model is whichever catalog variant's file name
     *  matches [fileName]; a file with no catalog entry is held to the GGUF format with a
     *  minimum size. */
    private fun aiModelSpec(fileName: String): ModelFileSpec =
        LlmModelVariant.entries.map { modelConfigForVariant(it).llmSpec }.firstOrNull { it.name == fileName }
            ?: ModelFileSpec(fileName, ModelFileFormat.Gguf, minBytes = 100_000_000L)

    /**
     * Up to the first four bytes of [file]; null when the file cannot be read.
     */
    private fun readHeader(file: File): ByteArray? = try {
        FileInputStream(file).use { input ->
            val buf = ByteArray(4)
            var filled = 0
            // A read may return fewer bytes than asked for, so keep reading until four bytes are
            // in or the file ends.
            while (filled < buf.size) {
                val n = input.read(buf, filled, buf.size - filled)
                if (n < 0) break
                filled += n
            }
            // A file shorter than four bytes yields just the bytes it has, so the header can be
            // under four long.
            buf.copyOf(filled)
        }
    } catch (_: IOException) {
        // Read and permission errors become a null header instead of escaping to the caller.
        null
    } catch (_: SecurityException) {
        null
    }
}
