package com.lansavio.data.audio

import java.io.File

/**
 * Expands a kept `m4a` back into a WAV.
 */
interface AudioDecoder {
    /**
     * Decodes [m4a] into [wav]. [cancelled] reports whether the caller has
     * given up on the decode.
     */
    fun decode(m4a: File, wav: File, cancelled: () -> Boolean = { false })

    /**
     * Duration of the audio in [m4a], or null when it can't be determined.
     */
    fun durationMs(m4a: File): Long?
}
