package com.lansavio.domain.repository

/**
 * Reads a line with a model that is ready to read.
 */
interface LoadedReader {
    /**
     * [line] in, the answer out in the same call.
     *
     * @throws LineNotReadException when the line could not be read.
     */
    @Throws(LineNotReadException::class)
    suspend fun read(line: String): ReaderOutput
}
