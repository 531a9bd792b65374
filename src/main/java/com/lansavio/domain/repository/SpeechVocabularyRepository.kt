package com.lansavio.domain.repository

import kotlinx.coroutines.flow.Flow

/** The user's transcription glossary. */
interface SpeechVocabularyRepository {
    /** Every word, live as the set changes. */
    fun observe(): Flow<List<String>>

    /** Store [words] — the whole list. */
    suspend fun set(words: List<String>): Result<Unit>
}
