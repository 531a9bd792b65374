package com.lansavio.ui.design

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * Two actions split the row's width equally only when each one's natural width fits half of it —
 * otherwise the row stacks full-width, with the second action on top.
 * A single child always fills the row.
 */
internal val ActionRowMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val gapPx = GrilleSpace.s.roundToPx()
    val rowWidth = if (constraints.hasBoundedWidth) constraints.maxWidth
    else measurables.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) } + gapPx * (measurables.size - 1)
    if (measurables.size == 1) {
        val placeable = measurables[0].measure(Constraints.fixedWidth(rowWidth))
        layout(rowWidth, placeable.height) { placeable.place(0, 0) }
    } else {
        // Integer division floors the half; e.g. width 201, gap 8 gives 96 each.
        val halfWidth = (rowWidth - gapPx) / 2
        val fitsSideBySide = measurables.all { it.maxIntrinsicWidth(Constraints.Infinity) <= halfWidth }
        if (fitsSideBySide) {
            val placeables = measurables.map { it.measure(Constraints.fixedWidth(halfWidth)) }
            val left = placeables[0]
            val right = placeables[1]
            val rowHeight = maxOf(left.height, right.height)
            layout(rowWidth, rowHeight) {
                // The shorter child is centred vertically in the row.
                left.place(0, (rowHeight - left.height) / 2)
                // Pinned to the right edge, so any leftover pixel widens the gap.
                right.place(rowWidth - halfWidth, (rowHeight - right.height) / 2)
            }
        } else {
            // Stacked order is reversed: the first child sits below the second.
            val below = measurables[0].measure(Constraints.fixedWidth(rowWidth))
            val top = measurables[1].measure(Constraints.fixedWidth(rowWidth))
            layout(rowWidth, top.height + gapPx + below.height) {
                top.place(0, 0)
                below.place(0, top.height + gapPx)
            }
        }
    }
}
