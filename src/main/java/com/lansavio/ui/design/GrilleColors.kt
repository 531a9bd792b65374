package com.lansavio.ui.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Role colors for one theme. */
@Immutable
data class GrilleColors(
    val void: Color,
    val ink: Color,
    val graphite: Color,
    val ash: Color,
    val unlit: Color,
    val mesh: Color,
    val rec: Color,
    val scrim: Color,
    val isDark: Boolean,
)
