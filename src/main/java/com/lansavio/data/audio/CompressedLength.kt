package com.lansavio.data.audio

/** Whether a compressed file's length fits the WAV it was encoded from. */
internal object CompressedLength {

    /** How much longer than the WAV the encoder's framing can make the compressed audio. */
    const val FRAMING_MS = 6 * 32L

    /** Allowed rounding either way. */
    const val TOLERANCE_MS = 100L

    /** [wavMs] is the WAV's duration, [aacMs] the compressed file's. */
    fun matches(wavMs: Long, aacMs: Long): Boolean =
        aacMs <= wavMs + FRAMING_MS + TOLERANCE_MS && aacMs >= wavMs - TOLERANCE_MS
}
