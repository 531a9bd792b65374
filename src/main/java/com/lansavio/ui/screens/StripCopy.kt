package com.lansavio.ui.screens

/** What the strip shows: an optional title, progress, lines of text and action pills. */
data class StripCopy(
    val title: CopyRes? = null,
    val percent: Int? = null,
    val fraction: Float? = null,
    val lines: List<StripLine> = emptyList(),
    val pills: List<StripPill> = emptyList(),
)
