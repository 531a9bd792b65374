package com.lansavio.data.audio

import java.io.File
import java.io.IOException

/**
 * Compresses a captured WAV into an AAC (`m4a`) file.
 */
interface AudioCompressor {
    /** Duration of [m4a], or null when it can't be determined. */
    fun durationMs(m4a: File): Long?

    /**
     * Encodes [wav], [dataBytes] of which hold audio, into [m4a].
     */
    @Throws(IOException::class)
    fun encode(wav: File, dataBytes: Long, m4a: File)
}
