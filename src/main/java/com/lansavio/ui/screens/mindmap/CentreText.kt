package com.lansavio.ui.screens.mindmap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

import com.lansavio.presentation.mindmap.MapBox

/** The centre's laid-out text and the box it occupies. */
class CentreText(
    val node: CanvasNode,
    val label: TextLayoutResult,
    val number: TextLayoutResult?,
    val width: Float,
    val height: Float,
) {
    /** The box this text occupies around its own centre. */
    fun box(origin: Offset): MapBox = MapBox(
        origin.x - width / 2,
        origin.y - height / 2,
        origin.x + width / 2,
        origin.y + height / 2,
    )
}
