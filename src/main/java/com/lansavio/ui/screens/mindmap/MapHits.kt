package com.lansavio.ui.screens.mindmap

import androidx.compose.ui.geometry.Offset

import com.lansavio.presentation.mindmap.MapBox
import com.lansavio.presentation.mindmap.MapTarget

import kotlin.math.hypot

/**
 * The map's hit targets, in the order they were added: a dot and an optional
 * box for each target.
 */
class MapHits {
    /**
     * The three lists stay parallel. Index i in each belongs to one add call, so clear and add
     * must touch all three.
     */
    private val targets = ArrayList<MapTarget?>()
    private val dots = ArrayList<Offset>()
    private val boxes = ArrayList<MapBox?>()

    fun clear() {
        targets.clear()
        dots.clear()
        boxes.clear()
    }

    fun add(target: MapTarget?, dot: Offset, box: MapBox?) {
        targets += target
        dots += dot
        boxes += box
    }

    /**
     * A target within reach of the finger, else null. The nearest dot within
     * reach wins; otherwise boxes are tested newest-first, so the topmost of
     * overlapping shapes takes the touch.
     */
    fun find(position: Offset, reach: Float): MapTarget? {
        var best = -1
        var bestDistance = reach
        dots.forEachIndexed { index, dot ->
            val distance = hypot(
                (dot.x - position.x).toDouble(),
                (dot.y - position.y).toDouble(),
            ).toFloat()
            // With <=, a dot exactly at reach still counts, and on a tie the later-added dot wins.
            if (distance <= bestDistance) {
                best = index
                bestDistance = distance
            }
        }
        // Any dot in reach beats every box, even when its target is null.
        if (best >= 0) return targets[best]
        for (index in boxes.indices.reversed()) {
            if (boxes[index]?.contains(position.x, position.y) == true) return targets[index]
        }
        return null
    }
}
