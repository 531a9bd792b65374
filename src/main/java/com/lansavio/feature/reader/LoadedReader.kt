package com.lansavio.feature.reader

import com.lansavio.reader.ReaderDims
import com.lansavio.reader.ReaderException
import com.lansavio.reader.Reading

/**
 * A loaded reader: translates source ids or whole lines.
 */
interface LoadedReader : LoadedTokenizer {
    /** The dimensions of the loaded model. */
    @Throws(ReaderException.NotLoaded::class, ReaderException.OutOfMemory::class)
    fun dims(): ReaderDims

    /**
     * Overrides may not redeclare default values in Kotlin, so beam 4 holds for calls through this
     * interface.
     */
    suspend fun translate(sourceIds: IntArray, beam: Int = 4, maxNewTokens: Int = 0, minTokens: Int = 1): Reading
    suspend fun read(line: String, beam: Int = 4): LineReading

    /** The limits this reader reads against. */
    val limits: ReaderLimits
}
