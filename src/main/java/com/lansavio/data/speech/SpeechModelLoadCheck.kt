/*
 * For each listed file in order, the metadata is compared and then the token list is validated.
 * The first failure becomes a Result holding a ModelFileState and a reason prefixed with the
 * file's name. A MalformedModelFileException maps to Damaged and an IOException to Unreadable, and
 * the shared PASSED result (Intact, no reason) comes back only when no file fails.
 */
package com.lansavio.data.speech

import com.lansavio.data.config.SpeechModelFile
import com.lansavio.domain.modelfile.ModelFileState
import java.io.File
import java.io.IOException

/**
 * Checks a recognition model's files before they're loaded: the metadata each
 * file is expected to carry, and the token file's tokens and ids. The first
 * file that fails decides the result.
 */
object SpeechModelLoadCheck {
    data class Result(val state: ModelFileState, val reason: String? = null)

    private val PASSED = Result(ModelFileState.Intact)

    fun check(dir: File, files: List<SpeechModelFile>): Result {
        for (entry in files) {
            val file = File(dir, entry.spec.name)
            val result = try {
                // Each check returns null on success, so the token check runs only after the
                // metadata check has passed.
                metadataCheck(file, entry) ?: tokensCheck(file, entry)
            } catch (e: MalformedModelFileException) {
                Result(ModelFileState.Damaged, "${entry.spec.name}: ${e.message}")
            } catch (e: IOException) {
                Result(ModelFileState.Unreadable, "${entry.spec.name} can't be read (${e.javaClass.simpleName})")
            }
            // A non-null result ends the loop, so files after the first failing one are never
            // opened.
            if (result != null) return result
        }
        return PASSED
    }

    private fun metadataCheck(file: File, entry: SpeechModelFile): Result? {
        // With no expected metadata the file is not opened here at all.
        if (entry.metadata.isEmpty()) return null
        val found = OnnxMetadata.read(file)
        // A key absent from the file compares null with the expected value, so it counts as wrong
        // and is reported as "key=absent".
        val wrong = entry.metadata.filter { (key, value) -> found[key] != value }
        if (wrong.isEmpty()) return null
        return Result(
            ModelFileState.Damaged,
            "${entry.spec.name} metadata " +
                wrong.entries.joinToString { (key, value) -> "$key=${found[key] ?: "absent"}, expected $value" },
        )
    }

    private fun tokensCheck(file: File, entry: SpeechModelFile): Result? {
        // A null token count means this entry is not checked as a token list.
        val count = entry.tokens ?: return null
        val problem = SherpaTokens.problem(file, count) ?: return null
        return Result(ModelFileState.Damaged, "${entry.spec.name}: $problem")
    }
}
