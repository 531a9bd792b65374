package com.lansavio.ui.design

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.lansavio.domain.model.RecordingMode
import com.lansavio.ui.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Formatting helpers shared by the Grille screens (durations, clock times, relative dates,
 * mode label lookups).
 */

/**
 * Languages the App UI ships in. English is the base, German the localization.
 */
val AppLanguageCodes = listOf("en", "de")

/** [AppLanguageCodes] under the names the settings screen and the starter categories read. */
@get:JvmName("appLanguageCodesAlias")
val appLanguageCodes get() = AppLanguageCodes

@JvmName("appLanguageCodesList")
fun getAppLanguageCodes(): List<String> = AppLanguageCodes

/** Human name of an [AppLanguageCodes] entry, written in *that* language (as a language picker
 *  reads a list of languages). In-file so it reads identically regardless of the active locale. */
fun languageName(code: String): String = when (code) {
    "de" -> "Deutsch"
    else -> "English"
}

/**
 * The default locale's language if it is one of [AppLanguageCodes], else English.
 */
fun deviceAppLanguage(): String =
    Locale.getDefault().language.takeIf { it in AppLanguageCodes } ?: "en"

/** "m:ss" or "h:mm:ss" for a duration in milliseconds; negative input reads as zero. */
fun formatDuration(millis: Long): String {
    // Truncates to whole seconds before clamping, so -500 ms gives "0:00". Example: 3,723,000 ms
    // is 3723 s, which reads as "1:02:03".
    val total = (millis / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total / 60) % 60
    val s = total % 60
    return if (h > 0) {
        // Locale.ROOT keeps ASCII digits and separators whatever the device locale is.
        String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.ROOT, "%d:%02d", m, s)
    }
}

/** "10:32" in the device's clock preference (12h/24h). */
@Composable
fun clockTime(timestamp: Long): String = clockTime(LocalContext.current, timestamp)

/** Non-composable twin of [clockTime] for formatting outside a composition. */
fun clockTime(context: Context, timestamp: Long): String =
    DateFormat.getTimeFormat(context).format(Date(timestamp))

/**
 * Relative date + time: "today"/"yesterday" labels from string resources for the current and
 * previous day of the same year, otherwise a locale-aware weekday/day/month date (with the year
 * when it differs from the current one) followed by the clock time.
 */
@Composable
fun relativeDateTime(timestamp: Long): String {
    val locale = LocalConfiguration.current.locales[0]
    val time = clockTime(timestamp)
    // Both calendars use the default time zone, so "today" follows local midnight.
    val then = Calendar.getInstance().apply { setTimeInMillis(timestamp) }
    val now = Calendar.getInstance()
    val sameYear = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    // Days are compared only within one calendar year, so 1 January against 31 December never
    // reads as "yesterday" and falls through to the dated form. Future timestamps give a negative
    // difference and also take the dated form.
    val dayDiff = if (sameYear) now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
    else Int.MAX_VALUE
    return when (dayDiff) {
        0 -> stringResource(R.string.time_today, time)
        1 -> stringResource(R.string.time_yesterday, time)
        else -> {
            // Locale skeleton ("EEEdMMM" → "Mon, 2 Jul" / "Mo., 2. Juli"); the year is added
            // only for dates outside the current year.
            val pattern = DateFormat.getBestDateTimePattern(
                locale, if (sameYear) "EEEdMMM" else "EEEdMMMyyyy")
            "${SimpleDateFormat(pattern, locale).format(Date(timestamp))}, $time"
        }
    }
}

@Composable
fun modeLabel(mode: RecordingMode): String = stringResource(modeLabelRes(mode))

/**
 * The when covers every enum entry, so a new RecordingMode fails to compile until it has a label.
 * This returns a resource id for use outside a composition.
 */
fun modeLabelRes(mode: RecordingMode): Int = when (mode) {
    RecordingMode.SIMPLE_LISTENING -> R.string.g_mode_note
    RecordingMode.SHORT_MEETING -> R.string.g_mode_meeting
    RecordingMode.LONG_MEETING -> R.string.g_mode_long
    RecordingMode.REAL_TIME_TRANSLATION -> R.string.g_mode_translate
}

@Composable
fun modeDescription(mode: RecordingMode): String = stringResource(
    when (mode) {
        RecordingMode.SIMPLE_LISTENING -> R.string.g_mode_note_desc
        RecordingMode.SHORT_MEETING -> R.string.g_mode_meeting_desc
        RecordingMode.LONG_MEETING -> R.string.g_mode_long_desc
        RecordingMode.REAL_TIME_TRANSLATION -> R.string.g_mode_translate_desc
    },
)
