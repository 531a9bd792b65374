package com.lansavio.presentation.mindmap

import kotlin.math.cos
import kotlin.math.sin

/** A point of the map: a ring and an angle in radians, clockwise from the top. */
data class Spot(val ring: Int, val angle: Double) {
    fun x(radius: Double): Double = radius * sin(angle)
    /**
     * Negated so angle 0 sits above centre, as canvas y grows downward.
     */
    fun y(radius: Double): Double = -radius * cos(angle)

    fun x(radii: RingRadii): Double = x(radii.xOf(ring))
    fun y(radii: RingRadii): Double = y(radii.of(ring))
}
