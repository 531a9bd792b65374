package com.lansavio.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Convenience accessors so call sites read `Grille.colors` / `Grille.type`. */
object Grille {
    val colors: GrilleColors
        /**
         * Only reads a composition local, so the getter creates no group.
         */
        @Composable @ReadOnlyComposable get() = LocalGrilleColors.current
    val type: GrilleType
        @Composable @ReadOnlyComposable get() = LocalGrilleType.current
}
