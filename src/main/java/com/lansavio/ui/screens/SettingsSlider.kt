package com.lansavio.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import com.lansavio.ui.design.DotSlider
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleSpace
import com.lansavio.ui.design.dotSliderThumbSize
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

// The surrounding settings rows indent their content by the grille margin; the slider
// is inset by the margin less half the thumb, so the thumb's centre travels from
// margin to margin.
private val SliderInset = GrilleSpace.margin - dotSliderThumbSize / 2

/**
 * A settings row whose value is a number on a continuous scale: a field label and
 * its numeric reading above one [DotSlider] of that range. The reading is
 * tabular-numeral, baseline-aligned with the label, and read once for the row.
 * [supporting] is the row's caption. [spokenFormat], when set, formats the number
 * as the slider's own accessibility value.
 *
 * The slider holds the value whilst it is moved and commits only on release.
 */
@Composable
fun SettingsSlider(
    title: String,
    supporting: String?,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    step: Float,
    decimals: Int,
    onCommit: (Float) -> Unit,
    unit: String? = null,
    percent: Boolean = false,
    spokenFormat: Int? = null,
    startLabel: String? = null,
    endLabel: String? = null,
) {
    val locale = LocalConfiguration.current.locales[0]
    // The row holds the drag locally and commits only on release. The local value
    // re-seeds when [value] changes.
    val shown = remember(value) { mutableFloatStateOf(value.coerceIn(valueRange)) }
    // The reading follows the local drag value, so it updates while the slider moves, before
    // anything is committed.
    val number = when {
        // Percent mode ignores [decimals] and shows a whole number, e.g. 0.426 reads "43". The
        // unit is passed separately; no "%" is added here.
        percent -> (shown.floatValue * 100f).roundToInt().toString()
        else -> formatSettingValue(shown.floatValue, decimals, locale)
    }
    // The slider's own accessibility value: the number, formatted with
    // [spokenFormat] when one is given.
    val spoken = spokenFormat?.let { stringResource(it, number) } ?: number

    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = GrilleSpace.m),
    ) {
        // The label block takes the remaining width; the number is read once, here.
        Row(Modifier.padding(horizontal = GrilleSpace.margin)) {
            // The Column aligns by its first baseline, which is the title's, so the number lines
            // up with the title rather than the caption.
            Column(Modifier.weight(1f).alignByBaseline()) {
                Text(title, style = Grille.type.body, color = Grille.colors.ink)
                if (supporting != null) {
                    Text(supporting, style = Grille.type.caption, color = Grille.colors.ash)
                }
            }
            Spacer(Modifier.width(GrilleSpace.m))
            ValueReadout(
                number = number,
                unit = unit,
                modifier = Modifier.alignByBaseline(),
            )
        }

        Spacer(Modifier.height(GrilleSpace.xs))

        // The step count is the number of ticks between the ends: range 0..1 with step 0.1 gives
        // 10 intervals, so 9 steps. A step wider than the range gives 0.
        DotSlider(
            value = shown.floatValue,
            valueRange = valueRange,
            steps = sliderStepCount(valueRange, step),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SliderInset)
                .semantics {
                    // The title names the slider; the number lives in
                    // stateDescription alone.
                    contentDescription = title
                    stateDescription = spoken
                },
            onValueChange = { shown.floatValue = it },
            onValueChangeFinished = { onCommit(shown.floatValue.roundToDecimals(decimals)) },
        )

        // Both end labels are needed; if only one is given, neither is shown.
        if (startLabel != null && endLabel != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GrilleSpace.margin),
            ) {
                Text(
                    startLabel,
                    Modifier.weight(1f),
                    style = Grille.type.caption,
                    color = Grille.colors.ash,
                )
                Text(endLabel, style = Grille.type.caption, color = Grille.colors.ash)
            }
        }
    }
}

@Composable
private fun ValueReadout(number: String, unit: String?, modifier: Modifier = Modifier) {
    // The readout is removed from semantics so the number is not announced twice; the slider's
    // stateDescription carries it.
    Row(modifier.clearAndSetSemantics { }) {
        // The unit sits after its number, aligned to it by baseline.
        Text(number, Modifier.alignByBaseline(), style = ReadoutStyle, color = Grille.colors.ink)
        if (unit != null) {
            Text(
                unit,
                Modifier.padding(start = GrilleSpace.xs).alignByBaseline(),
                style = Grille.type.label,
                color = Grille.colors.ash,
            )
        }
    }
}

// Tabular figures, so the readout's width does not shift as the value changes.
private val ReadoutStyle: TextStyle
    @Composable get() = Grille.type.title.copy(fontFeatureSettings = "tnum")

// A DotSlider steps between ticks; the range and step define how many.
private fun sliderStepCount(range: ClosedFloatingPointRange<Float>, step: Float): Int =
    (((range.endInclusive - range.start) / step).roundToInt() - 1).coerceAtLeast(0)

/**
 * Uses the locale's decimal separator, so 1.5 with one decimal reads "1,5" under a German locale;
 * zero decimals rounds to a whole number.
 */
private fun formatSettingValue(value: Float, decimals: Int, locale: Locale): String =
    String.format(locale, "%.${decimals}f", value)

/**
 * Rounds the committed value to the shown precision, e.g. 2.346 at two decimals becomes 234.6,
 * then 235, then 2.35. The result is a Float, so it may not be an exact decimal.
 */
private fun Float.roundToDecimals(decimals: Int): Float {
    val f = 10f.pow(decimals)
    return (this * f).roundToInt() / f
}
