package com.lansavio.data.speech

import android.content.Context
import com.lansavio.domain.repository.SpeechVocabularyRepository
import com.lansavio.domain.usecase.stt.SpeechVocabulary
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext

/**
 * Keeps the user's spoken-word list as a file we can hand to speech recognition.
 *
 * The words are cleaned before they are written, and cleaned again when the file is read.
 */
@Singleton
class SpeechVocabularyStore(
    private val file: File,
) : SpeechVocabularyRepository {

    @Inject
    constructor(@ApplicationContext context: Context) : this(File(File(context.filesDir, FOLDER), FILE_NAME))

    private val words = MutableStateFlow<List<String>?>(null)
    /**
     * Serializes every file read and write across observe, set and hotwordsFile.
     */
    private val lock = Any()

    override fun observe(): Flow<List<String>> = words.onStart {
        if (words.value == null) {
            val stored = withContext(Dispatchers.IO) { synchronized(lock) { read() } }
            // Only fills an empty value, so words stored by a set() that finished during this read
            // are not replaced by older file content.
            words.compareAndSet(null, stored)
        }
    }
        .filterNotNull()

    override suspend fun set(words: List<String>): Result<Unit> {
        val cleaned = SpeechVocabulary.clean(SpeechVocabulary.asText(words))
        return withContext(Dispatchers.IO) {
            synchronized(lock) {
                try {
                    write(cleaned)
                    // Updated only after the write succeeds; on an IOException observers keep the
                    // previous words.
                    this@SpeechVocabularyStore.words.value = cleaned
                    Result.success(Unit)
                } catch (e: IOException) {
                    Result.failure(e)
                }
            }
        }
    }

    /**
     * The file as recognition is to read it, or null when there are no words. When the file on
     * disk differs from the stored words it is written again first; if that fails, null.
     */
    fun hotwordsFile(): File? = synchronized(lock) {
        val stored = read()
        if (stored.isNotEmpty()) {
            // Rewrites when the file is missing or its text is not exactly the cleaned form, for
            // example after an outside edit.
            if (readText() != textOf(stored)) {
                try {
                    write(stored)
                } catch (e: IOException) {
                    return null
                }
            }
            file
        } else {
            null
        }
    }

    private fun read(): List<String> = SpeechVocabulary.clean(readText().orEmpty())

    private fun readText(): String? = try {
        // A missing file counts as no words.
        if (file.isFile) file.readText() else null
    } catch (e: IOException) {
        null
    }

    private fun write(cleaned: List<String>) {
        val folder = file.parentFile
        checkNotNull(folder) { "The words file has no folder" }
        folder.mkdirs()

        // Written to a temporary file first, then moved over the real one.
        val temporary = File(folder, "${file.name}.new")
        try {
            temporary.writeText(textOf(cleaned))
            // If the rename fails, the text is copied over the real file instead.
            if (!temporary.renameTo(file)) {
                temporary.copyTo(file, overwrite = true)
                temporary.delete()
            }
        } catch (e: IOException) {
            // No temporary file is left behind, and the error still reaches set() as a failure.
            temporary.delete()
            throw e
        }
    }

    /**
     * No words give an empty file rather than a lone newline.
     */
    private fun textOf(words: List<String>): String =
        if (words.isEmpty()) "" else SpeechVocabulary.asText(words) + "\n"

    private companion object {
        const val FOLDER = "speech"

        const val FILE_NAME = "words.txt"
    }
}
