/*
 * Defines the two fixed palettes that GrilleTheme chooses between, and the composition local
 * through which it publishes the chosen one. Each palette sets isDark to match its own brightness,
 * and toMaterial relies on that flag to pick the Material base scheme.
 */
package com.lansavio.ui.design

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The dark palette: light ink on a black void. */
val DarkGrilleColors = GrilleColors(
    void = Color(0xFF000000),
    ink = Color(0xFFFFFFFF),
    graphite = Color(0xFF141414),
    ash = Color(0xFF8E8E8E),
    mesh = Color(0xFF2E2E2E),
    unlit = Color(0xFF2E2E2E),
    rec = Color(0xFFD71921),
    scrim = Color.Black.copy(alpha = 0.6f),
    isDark = true,
)

/**
 * Keeps the same rec as the dark palette but uses a lighter scrim alpha, 0.12 instead of 0.6.
 */
val LightGrilleColors = GrilleColors(
    void = Color(0xFFFFFFFF),
    ink = Color(0xFF000000),
    graphite = Color(0xFFF2F2F2),
    ash = Color(0xFF6B6B6B),
    mesh = Color(0xFFD6D6D6),
    unlit = Color(0xFF949494),
    rec = Color(0xFFD71921),
    scrim = Color.Black.copy(alpha = 0.12f),
    isDark = false,
)

/**
 * Reads outside GrilleTheme get DarkGrilleColors, and because the local is static, a new value
 * recomposes the whole provided subtree.
 */
val LocalGrilleColors: ProvidableCompositionLocal<GrilleColors> = staticCompositionLocalOf { DarkGrilleColors }
