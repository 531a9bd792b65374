package com.lansavio.ui.screens.mindmap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextLayoutResult

/**
 * One node's resting placement: where it sits, which item is its parent, its
 * shape and laid-out text, and an optional angle and pill size.
 */
class Item(
    val node: CanvasNode,
    val base: Offset,
    val parent: Int,
    val shape: Shape,
    val text: TextLayoutResult,
    val angle: Double?,
    val pill: Size? = null,
)
