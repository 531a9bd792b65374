package com.lansavio.ui.screens.mindmap

import androidx.compose.ui.text.TextStyle

/** The text styles for the map's centre, its children and their numbers. */
data class DrawingStyles(
    val centre: TextStyle,
    val child: TextStyle,
    val number: TextStyle,
)
