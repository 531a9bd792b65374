package com.lansavio.domain.repository

/**
 * What a reader handed back: the [text], how many [pieces] and [tokens] it came in, the
 * reader's [meanLogProb] (null when the engine reports none — not to be averaged in as 0.0),
 * and whether it was [capped].
 */
data class ReaderOutput(
    val text: String,
    val pieces: Int,
    val tokens: Int,
    val meanLogProb: Double?,
    val capped: Boolean,
)
