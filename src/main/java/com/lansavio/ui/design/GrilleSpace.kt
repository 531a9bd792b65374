package com.lansavio.ui.design

import androidx.compose.ui.unit.dp

/**
 * 4dp 基线间距量表。[margin] 是 24dp 边距。
 *
 * [touch] 48dp 是**最小触控目标**（命中区下限，而非视觉尺寸）。
 */
object GrilleSpace {
    val xs = 4.dp
    val s = 8.dp
    val m = 16.dp
    val l = 24.dp
    val xl = 32.dp
    val xxl = 48.dp
    val margin = 24.dp
    /**
     * Same value as xxl, but meant as a hit-area floor rather than spacing.
     */
    val touch = 48.dp

    // The same tokens under the capitalised names that the screens read.
    @get:JvmName("sToken") val S get() = s
    @get:JvmName("mToken") val M get() = m
    @get:JvmName("lToken") val L get() = l
    @get:JvmName("marginToken") val Margin get() = margin
    @get:JvmName("touchToken") val Touch get() = touch
}
