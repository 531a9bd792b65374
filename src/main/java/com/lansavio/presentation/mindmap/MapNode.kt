/*
 * A recursive tree node. It is not pinned and has no target unless set, and lastAt may be null.
 */
package com.lansavio.presentation.mindmap

data class MapNode(
    val key: String,
    val kind: MapNodeKind,
    val label: MapLabel,
    val recordings: Int,
    val lastAt: Long?,
    val weight: Float,
    val recency: Float,
    val pinned: Boolean = false,
    val target: MapTarget? = null,
    val children: List<MapNode> = emptyList(),
)
