package com.lansavio.ui.screens.mindmap

/** Shape vocabulary for map glyphs. */
enum class Shape { DOT, RING, POINT, PILL }
