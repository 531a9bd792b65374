/*
 * Groups the gaps, inset and spine position that lay out an outline.
 */
package com.lansavio.presentation.mindmap

data class OutlineMetrics(
    val levelGap: Float, val inset: Float, val spineX: Float,
    val dotGap: Float, val firstGap: Float, val rowGap: Float,
)
