package com.lansavio.feature.reader

/** The result of decoding one part. */
data class PartReading(
    val pieces: Int,
    val tokens: Int,
    val steps: Int,
    val meanLogProb: Double,
    val capped: Boolean,
    val ms: Long,
)
