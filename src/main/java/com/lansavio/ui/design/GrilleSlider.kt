/*
 * DotSlider keeps the Material3 Slider's dragging, snapping and accessibility, and swaps its thumb
 * for a filled circle and its track for a row of dots drawn on a Canvas. The track slot gets the
 * SliderState, turns its steps into a dot count, and passes a lambda that returns the thumb's
 * progress. SliderDots calls that lambda only while drawing, so each draw reads the current value.
 * Dots at or before the progress use the lit colour and later dots use mesh; the row is mirrored
 * for right-to-left layouts.
 */
package com.lansavio.ui.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn

/** 摇杆拇指直径：视觉上的"拨杆"，刻意小于触控区（[GrilleSpace.touch]）。 */
val DotSliderThumbSize = 20.dp

/** [DotSliderThumbSize] under the name the settings slider reads. */
@get:JvmName("dotSliderThumbSizeAlias")
val dotSliderThumbSize get() = DotSliderThumbSize

/** 点导 Slider 的触控区高度，取最小触控目标 [GrilleSpace.touch]。 */
private val SliderTrackHeight = GrilleSpace.touch

/** 单枚刻度点直径（视觉）。 */
private val SliderDotSize = 5.dp

/**
 * 刻度点之间的最小间距：档位点按此间距放得下时每档一点，
 * 否则改按此间距铺满轨道。
 */
private val SliderDotPitch = 10.dp

/** lit/dim 判定的容差：消化浮点误差，让端点档必然亮。 */
private const val SLIDER_LIT_TOLERANCE = 0.001f

/**
 * 点导 Slider：实心拇指 + 滑道前向亮点、滑道后向 dim 点；档位由刻度点标识。
 *
 * 复用 Material3 [Slider] 的拖拽 / 吸附 / 无障碍语义（[steps] 离散档），只把拇指与 track
 * 换成点导视觉。
 *
 * @param steps  离散中间档个数（[SliderState.steps]）；刻度点 = steps + 2。0（无离散档）时按 [SliderDotPitch] 铺满轨道。
 */
@Composable
fun DotSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // The value range is also given to Slider, so sliderState.valueRange below matches it.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        onValueChangeFinished = onValueChangeFinished,
        steps = steps,
        // 实心拇指：ink（禁用时为 ash）。
        thumb = { SliderThumb(enabled = enabled) },
        // 滑道前向亮、后向 dim 的刻度点；点数由 SliderState.steps 自导，不使用 M3 的 tickFractions。
        track = { sliderState ->
            SliderDots(
                row = if (sliderState.steps > 0) sliderState.steps + 2 else 0,
                enabled = enabled,
                fraction = remember(sliderState) {
                    {
                        // Maps the value to 0..1: with range 0..10 and value 2.5 this gives 0.25.
                        val start = sliderState.valueRange.start
                        val span = sliderState.valueRange.endInclusive - start
                        // A zero or negative span returns 0 so the division is never done.
                        if (span > 0f) ((sliderState.value - start) / span).coerceIn(0f, 1f) else 0f
                    }
                },
            )
        },
        valueRange = valueRange,
    )
}

/** ink 实心圆拇指（禁用时为 ash），无阴影。 */
@Composable
private fun SliderThumb(enabled: Boolean) {
    // The 20dp thumb is drawn inside the 48dp touch height of the track.
    Box(
        Modifier
            .size(DotSliderThumbSize)
            .background(if (enabled) Grille.colors.ink else Grille.colors.ash, CircleShape),
    )
}

/** 滑道上的刻度点：滑道前向（拇指之前）为 lit，后向为 dim；RTL 下镜像。 */
@Composable
private fun SliderDots(row: Int, enabled: Boolean, fraction: () -> Float) {
    val litColor = if (enabled) Grille.colors.ink else Grille.colors.ash
    val dimColor = Grille.colors.mesh
    // 缓存绘制 lambda，仅在点数、进度函数或颜色变化时重建。
    Canvas(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SliderTrackHeight),
        onDraw = remember<DrawScope.() -> Unit>(row, fraction, litColor, dimColor) {
            {
                val width = size.width
                val pitchPx = SliderDotPitch.toPx()
                // One dot per step is used only if the dots stay at least one pitch apart. Example
                // at density 2 (pitch 20px) and width 200px: steps 3 gives row 5 and a gap of
                // 50px, so 5 dots. Steps 0 gives row 0, so 200/20+1 = 11 evenly spread dots.
                val dots = if (row >= 2 && width / (row - 1) >= pitchPx) row else (width / pitchPx).toInt() + 1
                // Fewer than two dots draws nothing, since the spacing below divides by dots - 1.
                // This happens when the width is less than one pitch.
                if (dots >= 2) {
                    val dotRadius = SliderDotSize.toPx() / 2f
                    // The tolerance keeps an end dot at logical 1.0 lit when rounding leaves the
                    // fraction just under 1.
                    val litUpTo = fraction() + SLIDER_LIT_TOLERANCE
                    val rtl = layoutDirection == LayoutDirection.Rtl
                    repeat(dots) { i ->
                        val logical = i.toFloat() / (dots - 1)
                        // In RTL the first logical dot sits at the right edge.
                        val x = width * (if (rtl) 1f - logical else logical)
                        drawCircle(if (logical <= litUpTo) litColor else dimColor, dotRadius, center = Offset(x, center.y))
                    }
                }
            }
        },
    )
}
