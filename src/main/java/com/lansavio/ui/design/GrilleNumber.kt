package com.lansavio.ui.design

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em

/**
 * A single-line numeral whose digits use [style] and whose colons and other separators are set in
 * SpaceGrotesk Light; colons are also raised slightly off the baseline.
 */
@Composable
fun DotoNumber(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = Grille.type.listNumber,
    color: Color = Grille.colors.ink,
    contentDescription: String? = null,
) {
    // Rebuild the styled string only when the text changes.
    val annotated = remember(text) { dotoNumberText(text) }
    // An explicit description replaces the raw glyphs for accessibility services.
    val m = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier
    // The numeral is never wrapped onto a second line.
    Text(annotated, modifier = m, color = color, softWrap = false, maxLines = 1, style = style)
}

// Shared span styles, allocated once.
private val DotoSeparatorStyle = SpanStyle(
    fontFamily = SpaceGroteskFamily,
    fontWeight = FontWeight.Light,
    letterSpacing = 0.05.em,
)
/**
 * The copy keeps the separator font, weight and spacing. It only adds an upward shift of 0.10 of
 * the font size.
 */
private val DotoColonStyle = DotoSeparatorStyle.copy(baselineShift = BaselineShift(0.10f))

/** Splits [text] into runs of the same [NumberPart] and styles each run accordingly. */
fun dotoNumberText(text: String): AnnotatedString {
    val b = AnnotatedString.Builder()
    var i = 0
    // Empty text skips the loop and yields an empty string.
    while (i < text.length) {
        val part = numberPart(text[i])
        var j = i + 1
        // Extend the run while the kind stays the same, so "12:05" becomes three spans: "12", ":"
        // and "05".
        while (j < text.length && numberPart(text[j]) == part) j++
        val s = text.substring(i, j)
        when (part) {
            // Digits get no span, so they take the font from the style passed to Text.
            NumberPart.Digit -> b.append(s)
            NumberPart.Colon -> b.withStyle(DotoColonStyle) { append(s) }
            NumberPart.Other -> b.withStyle(DotoSeparatorStyle) { append(s) }
        }
        i = j
    }
    return b.toAnnotatedString()
}

/** What kind of character a glyph is for the DOTO styling; drives the span applied to each run. */
private enum class NumberPart {
    /** `0`-`9`. Appended without an extra span. */
    Digit,

    /** The `:` separator. Rendered in SpaceGrotesk Light, baseline-raised. */
    Colon,

    /** Any other glyph (e.g. `.`, ` `, `/`). Rendered in SpaceGrotesk Light, default baseline. */
    Other,
}

/**
 * Only ASCII 0-9 count as digits; any other numeral script falls to Other.
 */
private fun numberPart(c: Char): NumberPart = when (c) {
    in '0'..'9' -> NumberPart.Digit
    ':' -> NumberPart.Colon
    else -> NumberPart.Other
}
