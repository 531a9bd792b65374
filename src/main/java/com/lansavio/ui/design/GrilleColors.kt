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
) {
    /** The record red, for level meters. */
    val red: Color get() = rec

    /** The meter's middle band between ink and red. */
    val amber: Color get() = Color(0xFFF2A900)
}
