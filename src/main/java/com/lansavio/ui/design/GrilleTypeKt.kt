/*
 * Builds the app's Compose typography: two variable font families loaded from bundled font
 * resources, a default GrilleType that gives each role its family, weight, size and line height,
 * and a composition local that supplies that default to composables. The dot-matrix family serves
 * the numeral and wordmark roles. All four numeral roles also turn on tabular figures; the
 * wordmark does not.
 */
@file:JvmName("GrilleTypeKt")

package com.lansavio.ui.design

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lansavio.ui.R

/** Dot-matrix display font variable: weight plus the `ROND` axis. */
private fun doto(weight: Int): Font =
    Font(
        resId = R.font.doto,
        weight = FontWeight(weight),
        variationSettings = FontVariation.Settings(FontVariation.weight(weight), FontVariation.Setting("ROND", 100f)),
    )

/**
 * Registers weights 500 to 800, so the Bold (700) and ExtraBold (800) styles below each match a
 * declared entry.
 */
val DotoFamily = FontFamily(doto(500), doto(600), doto(700), doto(800))

/**
 * Unlike doto, this sets only the weight axis.
 */
private fun grotesk(weight: Int): Font =
    Font(
        resId = R.font.space_grotesk,
        weight = FontWeight(weight),
        variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
    )

/**
 * The Normal (400) and Medium (500) weights used below each map to one of these entries.
 */
val SpaceGroteskFamily = FontFamily(grotesk(300), grotesk(400), grotesk(500), grotesk(700))

/** Tabular figures so digits keep a fixed width. */
const val TabularDigits = "tnum"

/**
 * Both timer styles set line height equal to font size, e.g. 64 sp over 64 sp; the other roles add
 * 4 to 9 sp, e.g. transcript sets 26 sp for 17 sp text.
 */
val DefaultGrilleType: GrilleType =
    GrilleType(
        timer = TextStyle(fontFamily = DotoFamily, fontWeight = FontWeight.Bold, fontSize = 64.sp, lineHeight = 64.sp, fontFeatureSettings = TabularDigits),
        timerCompact = TextStyle(fontFamily = DotoFamily, fontWeight = FontWeight.Bold, fontSize = 52.sp, lineHeight = 52.sp, fontFeatureSettings = TabularDigits),
        displayNumber = TextStyle(fontFamily = DotoFamily, fontWeight = FontWeight.Bold, fontSize = 36.sp, lineHeight = 40.sp, fontFeatureSettings = TabularDigits),
        listNumber = TextStyle(fontFamily = DotoFamily, fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, lineHeight = 32.sp, fontFeatureSettings = TabularDigits),
        wordmark = TextStyle(fontFamily = DotoFamily, fontWeight = FontWeight.ExtraBold, fontSize = 32.sp, lineHeight = 36.sp),
        title = TextStyle(fontFamily = SpaceGroteskFamily, fontWeight = FontWeight.Medium, fontSize = 22.sp, lineHeight = 28.sp),
        heading = TextStyle(fontFamily = SpaceGroteskFamily, fontWeight = FontWeight.Medium, fontSize = 18.sp, lineHeight = 24.sp),
        transcript = TextStyle(fontFamily = SpaceGroteskFamily, fontWeight = FontWeight.Normal, fontSize = 17.sp, lineHeight = 26.sp),
        body = TextStyle(fontFamily = SpaceGroteskFamily, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
        label = TextStyle(fontFamily = SpaceGroteskFamily, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
        caption = TextStyle(fontFamily = SpaceGroteskFamily, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    )

/**
 * Being static, providing a new value recomposes the whole subtree under the provider; composables
 * with no provider above them get DefaultGrilleType.
 */
val LocalGrilleType = staticCompositionLocalOf { DefaultGrilleType }
