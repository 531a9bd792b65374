package com.lansavio.ui.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Spacing between progress dots, and their size. */
private val PROGRESS_PITCH = 10.dp
private val PROGRESS_DOT = 5.dp

/**
 * A line of dots across the width showing [fraction] (0..1) lit in ink from the start. A null
 * fraction (amount unknown) runs a short lit stretch along the line, or holds it still when motion
 * is reduced. Callers name the amount [fraction], [progress] or [progressFraction].
 */
@Composable
fun DotProgress(
    fraction: Float? = null,
    modifier: Modifier = Modifier,
    progress: Float? = fraction,
    progressFraction: Float? = progress,
) {
    val colors = Grille.colors
    val amount = progressFraction?.coerceIn(0f, 1f)
    // The sweep exists only while the amount is unknown and motion is allowed.
    val sweep: Float? = if (amount == null && !rememberReducedMotion()) {
        val position by rememberInfiniteTransition(label = "dot_progress").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1_200, easing = LinearEasing)),
            label = "dot_progress_sweep",
        )
        position
    } else {
        null
    }
    Canvas(modifier.fillMaxWidth().height(PROGRESS_DOT * 2)) {
        val pitch = PROGRESS_PITCH.toPx()
        val radius = PROGRESS_DOT.toPx() / 2f
        val dots = ((size.width - 2 * radius) / pitch).toInt() + 1
        if (dots < 2) return@Canvas
        repeat(dots) { i ->
            val at = i.toFloat() / (dots - 1)
            val lit = when {
                amount != null -> amount > 0f && at <= amount
                // Unknown: a stretch a fifth of the line long, centred on the sweep (or the middle).
                else -> abs(at - (sweep ?: 0.5f)) <= 0.1f
            }
            drawCircle(
                color = if (lit) colors.ink else colors.mesh,
                radius = radius,
                center = Offset(i * pitch + radius, center.y),
            )
        }
    }
}
