/*
 * Draws a thin rounded scroll thumb over the right edge of a scrolling Column or LazyColumn,
 * painted after the content. Each modifier works out a track height, a content height and a scroll
 * offset, asks ScrollCue.thumb for the thumb, and paints it with drawCueLine. Both modifiers share
 * cueAlpha, which keeps the cue shown while scrolling and for one second after, then fades it over
 * CUE_FADE_MS.
 */
package com.lansavio.ui.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Самодельный скроллбар.
private const val CUE_FADE_MS = 150

/**
 * Дорожка для скроллируемой Column:
 * позиция прокрутки читается только в draw.
 */
fun Modifier.scrollCue(state: ScrollState, endInset: Dp = 0.dp) = composed {
    val scrolling = state.isScrollInProgress
    val alpha = cueAlpha(state.canScrollForward, state.canScrollBackward, scrolling)
    val ash = Grille.colors.ash
    drawWithContent {
        drawContent()
        // When the cue has fully faded, the thumb is not computed at all.
        if (alpha <= 0f) return@drawWithContent
        // Нижний отступ не входит в дорожку
        val inset = endInset.toPx().coerceIn(0f, size.height)
        val trackHeight = size.height - inset
        // Полная высота контента без нижнего отступа
        val contentHeight = size.height + state.maxValue - inset
        val thumb = ScrollCue.thumb(
            trackHeight, contentHeight, state.value.toFloat(), ScrollCue.minLength.toPx(),
        ) ?: return@drawWithContent
        drawCueLine(ash.copy(alpha = ash.alpha * alpha), thumb)
    }
}

/**
 * Дорожка для LazyColumn:
 * высота содержимого оценивается по среднему размеру видимых строк.
 */
fun Modifier.scrollCue(state: LazyListState) = composed {
    val scrolling = state.isScrollInProgress
    val alpha = cueAlpha(state.canScrollForward, state.canScrollBackward, scrolling)
    val ash = Grille.colors.ash
    // Оценка высоты контента и смещения по видимым строкам
    val metrics by remember(state) {
        // Draw reads this derived pair, so a redraw happens only when the estimate actually
        // changes.
        derivedStateOf {
            val info = state.layoutInfo
            val shown = info.visibleItemsInfo
            // With no visible rows there is nothing to average, and draw skips the cue.
            if (shown.isEmpty()) return@derivedStateOf null
            // Example: visible rows of 100, 120 and 80 average 100, so 50 items give 5000 plus the
            // paddings; index 10 with a scroll offset of 30 gives an offset of 1030.
            val rowAvg = shown.sumOf { it.size }.toFloat() / shown.size
            val contentHeight = info.totalItemsCount * rowAvg +
                info.beforeContentPadding + info.afterContentPadding
            val offset = state.firstVisibleItemIndex * rowAvg + state.firstVisibleItemScrollOffset.toFloat()
            contentHeight to offset
        }
    }
    drawWithContent {
        drawContent()
        val (contentHeight, offset) = metrics ?: return@drawWithContent
        // Metrics are unpacked before the alpha check, so both a missing estimate and a zero alpha
        // end the draw early.
        if (alpha <= 0f) return@drawWithContent
        val thumb = ScrollCue.thumb(
            size.height, contentHeight, offset, ScrollCue.minLength.toPx(),
        ) ?: return@drawWithContent
        drawCueLine(ash.copy(alpha = ash.alpha * alpha), thumb)
    }
}

/**
 * Прозрачность дорожки: после остановки скролла
 * она остаётся видимой ещё секунду, затем гаснет.
 */
@Composable
private fun cueAlpha(canForward: Boolean, canBackward: Boolean, scrolling: Boolean): Float {
    var appeared by remember { mutableStateOf(false) }
    // The effect restarts whenever scrolling changes, which cancels a pending delay, so scrolling
    // again within the second keeps the cue up.
    LaunchedEffect(scrolling) {
        if (scrolling) appeared = true
        else if (appeared) {
            delay(1000)
            appeared = false
        }
    }
    val visible = ScrollCue.visible(canForward, canBackward, scrolling, appeared)
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = if (rememberReducedMotion()) 0 else CUE_FADE_MS),
        label = "scroll_cue",
    )
    return alpha
}

private fun DrawScope.drawCueLine(color: Color, thumb: ScrollCue.Thumb) {
    val widthPx = ScrollCue.width.toPx()
    // The thumb sits at the right edge, moved left by its width and by ScrollCue.inset.
    val x = size.width - widthPx - ScrollCue.inset.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(x, thumb.top),
        size = Size(widthPx, thumb.length),
        cornerRadius = CornerRadius(widthPx / 2f),
    )
}
