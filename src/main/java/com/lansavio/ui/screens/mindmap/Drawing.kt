package com.lansavio.ui.screens.mindmap

/** The laid-out map: its centre text, its items and the order to visit them in. */
class Drawing(
    val centre: CentreText,
    val items: List<Item>,
    val originShift: Float,
    val pills: Int,
    /** Indices into [items]; defaults to their own order. */
    val readingOrder: List<Int> = items.indices.toList(),
)
