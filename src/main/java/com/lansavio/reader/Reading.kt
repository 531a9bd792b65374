package com.lansavio.reader

/**
 * A recognised reading.
 */
class Reading(
    /** Token IDs. */
    val ids: IntArray,
    /** Mean per-symbol log-probability. */
    val meanLogProb: Double,
    /** True when decoding was capped. */
    val capped: Boolean,
    /** Steps decoded. */
    val steps: Int,
)
