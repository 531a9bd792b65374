/*
 * Picks a list, drawing-with-pane, or drawing-only map layout.
 */
package com.lansavio.presentation.mindmap

enum class MapForm {
    LIST,
    DRAWING_AND_PANE,
    DRAWING,
    ;

    companion object {
        fun of(chosen: Boolean?, touchExploration: Boolean, compact: Boolean, canDraw: Boolean): MapForm =
            if (canDraw && (if (chosen != null) !chosen else !touchExploration)) {
                if (compact) DRAWING else DRAWING_AND_PANE
            } else {
                LIST
            }
    }
}
