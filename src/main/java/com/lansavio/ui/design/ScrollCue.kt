package com.lansavio.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * The decision that puts a scroll cue on screen and the extent of the
 * cue, a line along the edge.
 */
object ScrollCue {
    /** Width of the cue line. */
    val width: Dp = 2.dp

    /** Distance of the cue from the edge it rides. */
    val inset: Dp = 3.dp

    /** The shortest the cue line is allowed to be. */
    val minLength: Dp = 24.dp

    /** How long the cue lingers after the list comes to rest. */
    const val LINGER_MS = 1_000L

    /**
     * Whether the cue appears at all: only when there is somewhere to
     * scroll, and then while there is more ahead or the list is or was
     * just moving.
     */
    fun visible(
        canScrollForward: Boolean,
        canScrollBackward: Boolean,
        moving: Boolean,
        recentlyMoved: Boolean,
    ): Boolean {
        // Content that fits the viewport has nothing to cue.
        if (!canScrollForward && !canScrollBackward) return false
        // At the end of a list at rest, the cue hides even though it can still scroll back.
        return canScrollForward || moving || recentlyMoved
    }

    /**
     * Where the cue's line falls, as (top, length) in the cue's own
     * space, or null when it has no room to move.
     *
     * The line's length is the visible proportion of the content,
     * with a floor so it never vanishes into nothing on a very long
     * list.
     */
    fun thumb(
        viewport: Float,
        content: Float,
        offset: Float,
        minLength: Float,
    ): Thumb? {
        // Also keeps the division by content minus viewport below away from zero.
        if (viewport <= 0f || content <= viewport) return null
        // Viewport 500 and content 2,000 give length 125, travel 375; offset 750 of 1,500 gives
        // top 187.5.
        val length = (viewport * viewport / content)
            .coerceIn(min(minLength, viewport), viewport)
        val travel = viewport - length
        // Offsets past either end are clamped, keeping the line within its travel.
        val progress = (offset / (content - viewport)).coerceIn(0f, 1f)
        return Thumb(top = travel * progress, length = length)
    }

    data class Thumb(val top: Float, val length: Float)
}
