package com.lansavio.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.stt.TranscriptLanguage
import com.lansavio.ui.R
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleType
import com.lansavio.ui.design.LocalGrilleType
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind
import com.lansavio.ui.design.WithDeliberateHold

/**
 * Splits on runs of whitespace; lines are trimmed first, so "hallo  welt" counts as two words.
 */
private val WHITESPACE = Regex("\\s+")

/**
 * Tight wrap: the longest candidate's measured width plus the same horizontal padding PillButton
 * applies, plus a little slack, but never narrower than the minimum key width.
 */
private val KEY_MIN_WIDTH = 72.dp
/**
 * contentPadding applies this on both sides, so the key width adds it twice.
 */
private val KEY_PADDING = 12.dp
private val KEY_SLACK = 2.dp

/**
 * A pill-shaped key showing the current recording language, with a content description naming
 * the language and the one it switches to.
 */
@Composable
fun LanguageKey(
    label: LanguageKeyLabel,
    onSwitch: () -> Unit,
    modifier: Modifier = Modifier,
    /** When set, the key only switches on a deliberate hold; a plain tap calls [onHoldHint]. */
    holdToSwitch: Boolean = false,
    /** Called on a plain tap when [holdToSwitch] is set. */
    onHoldHint: () -> Unit = {},
    /** Overrides the language named as the switch target in the content description. */
    switchesTo: Int? = null,
) {
    // An explicit switchesTo takes precedence over the label's own target.
    val switchTarget = switchesTo ?: label.switchesTo
    val cd = stringResource(R.string.g_language_key_cd, stringResource(label.language), stringResource(switchTarget))
    val type = Grille.type
    // Every key sizes to the same widest content so their edges line up, instead of each
    // wrapping to whatever its own letters measure. PillButton's text padding already centres
    // the text inside, so a uniform container gives centred labels at equal size across the row.
    val keyWidth = keyWidth(type)
    // Kept as a lambda so the same key can go inside WithDeliberateHold or be composed directly.
    val key = @Composable {
        CompositionLocalProvider(
            LocalGrilleType provides type.copy(label = labelStyle(label, type.label)),
        ) {
            // Malayalam is drawn filled, the other labels outlined.
            PillButton(
                text = stringResource(label.text),
                onClick = if (holdToSwitch) onHoldHint else onSwitch,
                modifier = modifier.width(keyWidth),
                kind = if (label == LanguageKeyLabel.MALAYALAM) PillKind.Filled else PillKind.Outline,
                contentPadding = PaddingValues(horizontal = KEY_PADDING),
                a11yLabel = cd,
                onDeepClick = if (holdToSwitch) onSwitch else null,
                maxLines = 1,
            )
        }
    }
    if (holdToSwitch) WithDeliberateHold(key) else key()
}

/** Malayalam labels are drawn larger and one weight step heavier than the others. */
const val MALAYALAM_LETTER_SCALE = 1.3f

/**
 * Used both to draw and to measure, so the shared width covers the larger Malayalam text. With no
 * weight set, Medium (500) becomes 600, and 14sp becomes 18.2sp.
 */
fun labelStyle(label: LanguageKeyLabel, base: TextStyle): TextStyle =
    if (label == LanguageKeyLabel.MALAYALAM) base.copy(
        fontSize = base.fontSize * MALAYALAM_LETTER_SCALE,
        fontWeight = FontWeight((base.fontWeight ?: FontWeight.Medium).weight + 100),
    ) else base

@Composable
private fun keyWidth(type: GrilleType): Dp {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labels = LanguageKeyLabel.entries.map { it to stringResource(it.text) }
    // Keyed on the label strings too, so a locale change remeasures, while equal lists keep the
    // cached width.
    val widest = remember(measurer, type, density, labels) {
        // Every label is measured, not just the one shown, so all keys share one width.
        labels.maxOf { (key, text) ->
            measurer.measure(text, labelStyle(key, type.label)).size.width
        }
    }
    // A widest label of 40dp gives 40 + 24 + 2 = 66dp, which is raised to the 72dp minimum.
    return maxOf(KEY_MIN_WIDTH, with(density) { widest.toDp() + 2 * KEY_PADDING + KEY_SLACK })
}

/**
 * What press this key answers to while recording, or null when the language may not be changed.
 */
fun languageKeyInput(canChangeLanguage: Boolean, holdToStop: Boolean): LanguageKeyInput? =
    when {
        // A locked language wins over holdToStop.
        !canChangeLanguage -> null
        holdToStop -> LanguageKeyInput.HOLD
        else -> LanguageKeyInput.TAP
    }

fun languageKeyLabel(language: RecordingLanguage, lines: List<TranscriptionSegment>): LanguageKeyLabel =
    when (language) {
        RecordingLanguage.POLISH -> LanguageKeyLabel.PL
        RecordingLanguage.PORTUGUESE -> LanguageKeyLabel.PT
        RecordingLanguage.MALAYALAM -> LanguageKeyLabel.MALAYALAM
        // Shows DE when German is heard in the take, EN otherwise.
        RecordingLanguage.ENGLISH_OR_GERMAN -> when (heardLanguage(lines)) {
            "de" -> LanguageKeyLabel.DE
            else -> LanguageKeyLabel.EN
        }
    }

/** How many words of the most recent speech are handed to [LanguageDetector]. */
const val HEARD_WORDS = 60

/**
 * The language heard in the most recent complete, non-Malayalam lines: "en" or "de", or null
 * when the detector reports neither.
 */
fun heardLanguage(lines: List<TranscriptionSegment>): String? {
    val words = ArrayList<String>()
    var heard = 0
    for (line in lines.filter { it.isComplete }.sortedByDescending { it.timestamp }) {
        val text = line.text.trim()
        if (text.isEmpty() || TranscriptLanguage.isIn(RecordingLanguage.MALAYALAM, listOf(line))) continue
        words += text
        heard += text.split(WHITESPACE).size
        // Whole lines are kept, so the sample can overrun the limit: lines of 25, 25 and 20 words
        // hand over 70.
        if (heard >= HEARD_WORDS) break
    }
    // The words are put back in spoken order before detection. Any other result becomes null,
    // which languageKeyLabel shows as EN.
    return LanguageDetector.detect(words.asReversed().joinToString(" ")).takeIf { it == "en" || it == "de" }
}
