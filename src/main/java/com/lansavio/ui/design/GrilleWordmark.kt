package com.lansavio.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lansavio.ui.R

/**
 * The lowercase app name in the wordmark face with a red mark,
 * sitting on its first baseline.
 *
 * The mark is drawn rather than typed: a red dot about 0.2em across,
 * never smaller than 6 dp.
 */
@Composable
fun Wordmark(modifier: Modifier = Modifier) {
    val style = Grille.type.wordmark
    // At font scale 1, a 40 sp wordmark gives an 8 dp dot; the 6 dp floor is applied only to the
    // dot's size below.
    val dot = with(LocalDensity.current) { (style.fontSize * 0.2f).toDp() }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(R.string.app_name).lowercase(),
            style = style,
            color = Grille.colors.ink,
            modifier = Modifier.alignBy(FirstBaseline),
        )
        // The gap uses the unclamped dot, so a small face raised to the 6 dp floor keeps its
        // narrower gap.
        Spacer(Modifier.width(dot * 0.6f))
        // Aligning by its own measured height puts the dot's bottom edge on the text's first
        // baseline.
        Box(
            modifier = Modifier
                .alignBy { it.measuredHeight }
                .size(dot.coerceAtLeast(6.dp))
                .background(Grille.colors.rec, CircleShape),
        )
    }
}
