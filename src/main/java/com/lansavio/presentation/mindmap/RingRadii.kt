package com.lansavio.presentation.mindmap

/** The canvas radius of every ring, with a separate radius along the x axis. */
data class RingRadii(
    val first: Double,
    val gap: Double,
    val firstX: Double = first,
    val gapX: Double = gap,
) {
    /** The radius of a ring along the y axis. */
    fun of(ring: Int): Double = first + (ring - 1) * gap

    /** The radius of a ring along the x axis. */
    fun xOf(ring: Int): Double = firstX + (ring - 1) * gapX
}
