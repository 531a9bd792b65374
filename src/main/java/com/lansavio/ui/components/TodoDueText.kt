package com.lansavio.ui.components

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lansavio.domain.usecase.todo.DueDay
import com.lansavio.domain.usecase.todo.TodoDueLabel
import com.lansavio.ui.R
import com.lansavio.ui.design.clockTime
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Due text as drawn and as spoken, plus whether it's overdue.
 */
class TodoDueText(val visible: String, val spoken: String, val overdue: Boolean)

/**
 * A todo's due date as the text a date chip shows: its day plus, when it
 * carries a time, that time — `"Today 2:05 PM"`. `null` for a todo with no
 * due date. The structured phrase itself is
 * [com.lansavio.domain.usecase.todo.TodoDueLabel]; this only pairs it with a
 * clock time when the task has one.
 */
@Composable
fun todoDueText(
    dueAt: Long?,
    dueHasTime: Boolean,
    nowMs: Long,
): TodoDueText? {
    dueAt ?: return null
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    // The device's default zone decides where today, tomorrow and overdue begin and end.
    val due = TodoDueLabel.of(dueAt, dueHasTime, nowMs, ZoneId.systemDefault())
    val day =
        when (val d = due.day) {
            is DueDay.Today -> stringResource(R.string.g_todo_today)
            is DueDay.Tomorrow -> stringResource(R.string.g_todo_tomorrow)
            is DueDay.Weekday -> d.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
            is DueDay.Date -> dateText(d.date, d.withYear, locale)
        }
    val text =
        if (due.hasTime) {
            // Whether a time is shown follows due.hasTime, not the dueHasTime argument.
            stringResource(R.string.g_todo_day_time, day, clockTime(context, dueAt))
        } else {
            day
        }
    // Overdue wraps the whole text, time included.
    return if (due.overdue) {
        TodoDueText(
            visible = stringResource(R.string.g_todo_overdue, text),
            spoken = stringResource(R.string.g_todo_overdue_cd, text),
            overdue = true,
        )
    } else {
        TodoDueText(visible = text, spoken = stringResource(R.string.g_todo_due_cd, text), overdue = false)
    }
}

/**
 * A date as the app writes it — `"May 18, 2026"` in English, `"18 mai 2026"`
 * in French — from the locale's best pattern for an abbreviated-month date
 * skeleton. The year is included only when [withYear] is set.
 */
fun dateText(date: LocalDate, withYear: Boolean, locale: Locale): String =
    format(date, if (withYear) "MMMdy" else "MMMd", locale)

/**
 * A date with its weekday as the app writes it — `"Sat, May 23, 2026"` in
 * English, `"sam. 23 mai 2026"` in French. `DateFormat.getBestDateTimePattern`
 * picks the order of weekday and date from the locale. The year is included
 * only when [withYear] is set.
 */
fun weekdayDateText(date: LocalDate, withYear: Boolean, locale: Locale): String =
    format(date, if (withYear) "EEEMMMdy" else "EEEMMMd", locale)

/**
 * The skeleton only names fields; the locale decides their order and punctuation.
 */
private fun format(date: LocalDate, skeleton: String, locale: Locale): String =
    DateTimeFormatter
        .ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
        .format(date)

/** ms in a minute — the re-arm period for the clock. */
private const val MINUTE_MS = 60_000L

/**
 * A live "now" that stays current while composed, published once per minute
 * at each minute boundary.
 *
 * Ticking only runs while the lifecycle is at least
 * [STARTED][Lifecycle.State.STARTED], so it doesn't wake while backgrounded.
 *
 * Returns the [State][androidx.compose.runtime.State] itself rather than its
 * value, so only readers of it recompose on a tick.
 */
@Composable
fun rememberMinuteClock(): androidx.compose.runtime.State<Long> {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a new owner restarts the loop; repeatOnLifecycle cancels the block
    // whenever the state drops below STARTED.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Runs first on every entry to STARTED, so returning from the background publishes
                // the current time at once instead of at the next boundary.
                now.longValue = System.currentTimeMillis()
                // Sleeps to the next minute boundary, not a flat minute: at 125_000 ms the
                // remainder is 5_000, so it waits 55_000 and wakes at 180_000. The remainder is
                // below MINUTE_MS, so the delay is always 1..60_000 ms.
                delay(MINUTE_MS - now.longValue % MINUTE_MS)
            }
        }
    }
    return now
}
