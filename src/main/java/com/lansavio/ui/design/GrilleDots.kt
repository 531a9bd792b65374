package com.lansavio.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp

/**
 * A row of [total] dots with the first [active] lit in [color] and the rest in mesh; a null
 * [active] (nothing known) leaves every dot unlit.
 */
@Composable
fun DotRow(
    total: Int,
    active: Int?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(total) { i ->
            Box(
                Modifier
                    .size(6.dp)
                    .background(if (active != null && i < active) color else Grille.colors.mesh, CircleShape),
            )
        }
    }
}

/**
 * A timer reading such as "05:32" in the dot-matrix numerals: the main timer size when [large],
 * else the compact one; ink when [emphasized], else ash. With [centiseconds] the last field of
 * [text] is the hundredths and is set in the small list numeral.
 */
@Composable
fun TimerDisplay(
    text: String,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    emphasized: Boolean = false,
    centiseconds: Boolean = false,
) {
    val type = Grille.type
    val style = if (large) type.timer else type.timerCompact
    val color = if (emphasized) Grille.colors.ink else Grille.colors.ash
    val cut = text.lastIndexOf(':')
    if (!centiseconds || cut < 0) {
        DotoNumber(text, modifier = modifier, style = style, color = color)
    } else {
        // The whole reading stays one Text, so it is read and laid out as one numeral.
        val small = type.listNumber
        val head = dotoNumberText(text.substring(0, cut + 1))
        val tail = AnnotatedString(
            text.substring(cut + 1),
            SpanStyle(fontSize = small.fontSize, fontFamily = small.fontFamily, fontWeight = small.fontWeight),
        )
        androidx.compose.material3.Text(head + tail, modifier = modifier, color = color, style = style, softWrap = false, maxLines = 1)
    }
}
