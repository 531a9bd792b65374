package com.lansavio.domain.time

// a clock time; `until` is the end of a range
internal class ClockPiece(
    from: Int,
    to: Int,
    val clock: Clock,
    confidence: Float,
    val until: Clock? = null,
    /** No colon, no "am", no part-of-day meaning — just the bare number. */
    val bare: Boolean = false,
) : Piece(from, to, confidence)
