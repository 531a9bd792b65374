package com.lansavio.presentation.mindmap

/** A centre node with its children; the remainder is counted, not listed. */
data class MapScene(
    val centre: MapNode,
    val children: List<MapNode>,
    /** How many of the children lead the scene. */
    val leadCount: Int = 1,
    /**
     * True when the scene is one level deeper than `root + children`: the first
     * [leadCount] children carry their own grandchildren.
     */
    val twoLevel: Boolean = false,
    /** Children that are counted, not drawn. */
    val hidden: Int = 0,
)
