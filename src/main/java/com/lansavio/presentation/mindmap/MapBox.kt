/*
 * An axis-aligned rectangle with overlap and point-hit tests.
 */
package com.lansavio.presentation.mindmap

data class MapBox(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Strict comparisons, so boxes that only share an edge do not overlap.
     */
    fun overlaps(other: MapBox) = left < other.right && other.left < right && top < other.bottom && other.top < bottom
    /**
     * Inclusive, so a point on the edge counts as inside.
     */
    fun contains(x: Float, y: Float) = x <= right && left <= x && y <= bottom && top <= y
}
