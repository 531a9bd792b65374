package com.lansavio.domain.repository

/**
 * The one way any surface reads: a loaded reader is handed to the caller for the length of
 * [withReader].
 */
interface ReaderRepository {

    /** Which model the reader uses. */
    val model: String?

    suspend fun isOnPhone(): Boolean

    /** Use a loaded reader for the length of [use]. */
    suspend fun <R> withReader(use: suspend (LoadedReader) -> R): R
}
