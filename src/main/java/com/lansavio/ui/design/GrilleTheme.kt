/*
 * Builds the app's Compose theme by choosing a dark or light palette from the theme mode, then
 * mapping that palette and the type tokens onto Material 3 colors, typography and shapes. The
 * chosen palette and type objects are also published through composition locals, so content can
 * read tokens that no Material slot holds. The two private toMaterial extensions are the only
 * bridge from Grille tokens to Material. A separate helper reads the system animator scale once
 * per content resolver to report whether animations are turned off.
 */
package com.lansavio.ui.design

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lansavio.domain.model.ThemeMode

/**
 * The single shape used for every Material shape slot: a large, even corner radius.
 */
val GrilleShape = RoundedCornerShape(24.dp)

/** [GrilleShape] under the name the update prompt reads. */
@get:JvmName("grilleShapeAlias")
val grilleShape get() = GrilleShape

/**
 * Applies Grille's colors, type and shapes to [content]. [themeMode] is the
 * user's choice; SYSTEM follows the OS.
 */
@Composable
fun GrilleTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // SYSTEM re-reads the OS setting on recomposition, so an OS switch flips the palette, while
    // LIGHT and DARK ignore the OS entirely.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // The chosen palette's own isDark flag later picks the Material base scheme, so brightness is
    // decided in one place.
    val colors = if (dark) DarkGrilleColors else LightGrilleColors
    val type = DefaultGrilleType
    // Every size slot gets the same shape, so small chips and large sheets share one corner
    // radius.
    val shapes = Shapes(
        extraSmall = GrilleShape,
        small = GrilleShape,
        medium = GrilleShape,
        large = GrilleShape,
        extraLarge = GrilleShape,
    )

    MaterialTheme(
        colorScheme = colors.toMaterial(),
        typography = type.toMaterial(),
        shapes = shapes,
    ) {
        // Publishes the palette itself, whose tokens such as mesh and rec have no Material slot
        // and are reachable only through LocalGrilleColors.
        CompositionLocalProvider(
            LocalGrilleColors provides colors,
            LocalGrilleType provides type,
            // Raw text defaults to the ink color.
            LocalContentColor provides colors.ink,
            content = content,
        )
    }
}

/**
 * True when the system animator duration scale is set to zero, i.e. the user
 * has turned animations off.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the resolver, so the setting is read once and a later change in system settings is
    // not seen while the same resolver stays in composition.
    return remember(resolver) {
        // A missing setting falls back to 1, which counts as motion on, and only an exact 0 counts
        // as reduced, so a scale of 0.5 returns false.
        Settings.Global.getFloat(
            resolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

private fun GrilleColors.toMaterial(): ColorScheme {
    // Starting from Material's default scheme of the same brightness keeps any slot not overridden
    // below at a matching default.
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    // Error roles reuse ink and void, so errors are not tinted apart from normal content, and a
    // transparent surfaceTint removes elevation tinting.
    return base.copy(
        // Use `this.` explicitly so the parameters are the colors, not this fn.
        primary = this.ink,
        onPrimary = this.void,
        primaryContainer = this.graphite,
        onPrimaryContainer = this.ink,
        inversePrimary = this.void,
        secondary = this.ash,
        onSecondary = this.void,
        secondaryContainer = this.graphite,
        onSecondaryContainer = this.ink,
        tertiary = this.ash,
        onTertiary = this.void,
        tertiaryContainer = this.graphite,
        onTertiaryContainer = this.ink,
        background = this.void,
        onBackground = this.ink,
        surface = this.void,
        onSurface = this.ink,
        surfaceVariant = this.graphite,
        onSurfaceVariant = this.ash,
        surfaceTint = Color.Transparent,
        inverseSurface = this.ink,
        inverseOnSurface = this.void,
        error = this.ink,
        onError = this.void,
        errorContainer = this.graphite,
        onErrorContainer = this.ink,
        outline = this.ash,
        outlineVariant = this.unlit,
        scrim = this.scrim,
        surfaceBright = this.graphite,
        surfaceContainer = this.void,
        surfaceDim = this.void,
        surfaceContainerLowest = this.graphite,
        surfaceContainerHigh = this.graphite,
        surfaceContainerHighest = this.graphite,
        surfaceContainerLow = this.graphite,
    )
}

private fun GrilleType.toMaterial(): Typography {
    // Only the display roles get weight 300 and SpaceGroteskFamily on top of displayNumber, and
    // the other roles take the tokens unchanged.
    val display = displayNumber.copy(
        fontWeight = FontWeight(300),
        fontFamily = SpaceGroteskFamily,
    )
    // Several roles share one token, so changing title alters all three headline sizes and
    // titleLarge together.
    return Typography(
        displayLarge = display,
        displayMedium = display,
        displaySmall = display,
        headlineLarge = title,
        headlineMedium = title,
        headlineSmall = title,
        titleLarge = title,
        titleMedium = heading,
        titleSmall = label,
        bodyLarge = body,
        bodyMedium = body,
        bodySmall = caption,
        labelLarge = label,
        labelMedium = label,
        labelSmall = caption,
    )
}
