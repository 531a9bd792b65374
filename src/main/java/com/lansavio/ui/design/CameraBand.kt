package com.lansavio.ui.design

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.ui.unit.Dp

/**
 * Camera-housing band along one window [edge]: [depth] deep and [cameraLength] long, with the lens near the
 * end named by [cameraAtStart]. [insets] consumes exactly [depth] on that edge.
 */
data class CameraBand(
    val edge: BandEdge,
    val depth: Dp,
    val cameraLength: Dp,
    /** Lens at the band's start (left/top); false places it at the end. */
    val cameraAtStart: Boolean,
) {
    /**
     * True only for TOP and BOTTOM; LEFT and RIGHT bands run vertically.
     */
    val horizontal: Boolean get() = edge == BandEdge.TOP || edge == BandEdge.BOTTOM
    val atTop: Boolean get() = edge == BandEdge.TOP

    /** Consume exactly this band's depth on its edge. */
    fun insets(): WindowInsets = when (edge) {
        // Each branch sets one side only; the other three stay zero.
        BandEdge.TOP -> WindowInsets(top = depth)
        BandEdge.BOTTOM -> WindowInsets(bottom = depth)
        BandEdge.LEFT -> WindowInsets(left = depth)
        BandEdge.RIGHT -> WindowInsets(right = depth)
    }

    /**
     * Names the same single side that insets() fills, so the two stay in step.
     */
    val sides: WindowInsetsSides get() = when (edge) {
        BandEdge.TOP -> WindowInsetsSides.Top
        BandEdge.BOTTOM -> WindowInsetsSides.Bottom
        BandEdge.LEFT -> WindowInsetsSides.Left
        BandEdge.RIGHT -> WindowInsetsSides.Right
    }
}
