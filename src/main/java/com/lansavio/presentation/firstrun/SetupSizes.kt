package com.lansavio.presentation.firstrun

/**
 * How big the downloads are.
 */
data class SetupSizes(
    val speechBytes: Long = 0,
    val malayalamBytes: Long = 0,
    val aiModelBytes: Long = 0,
    val readerBytes: Long = 0,
) {
    /** The speech part. Malayalam only counts when it is going to be fetched. */
    fun download(malayalam: Boolean): Long = speechBytes + if (malayalam) malayalamBytes else 0L

    /** The model, plus the reader when Malayalam is on. */
    fun aiNotesBytes(malayalam: Boolean): Long = aiModelBytes + if (malayalam) readerBytes else 0L
}
