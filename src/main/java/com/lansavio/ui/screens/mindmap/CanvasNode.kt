package com.lansavio.ui.screens.mindmap

import com.lansavio.presentation.mindmap.MapNode

/**
 * A node under layout: its map node, its text, an optional number and its
 * children.
 */
data class CanvasNode(
    val node: MapNode,
    val label: String,
    val description: String,
    val number: String? = null,
    val children: List<CanvasNode> = emptyList(),
)
