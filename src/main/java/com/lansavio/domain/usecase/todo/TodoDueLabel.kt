package com.lansavio.domain.usecase.todo

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * A reminder's due as a relative day when near ("today", "tomorrow", a weekday)
 * and as a date when further out. Pure: calendar-day arithmetic against an
 * explicit clock.
 */
object TodoDueLabel {

    /** How many calendar days ahead we still name a weekday before dating. */
    private const val LAST_WEEKDAY_OFFSET = 6L

    /**
     * @param nowMs the clock the comparison is measured from. Both instants are
     *        converted to calendar dates under [zone].
     */
    fun of(dueAt: Long, dueHasTime: Boolean, nowMs: Long, zone: ZoneId): TodoDue {
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val dueDate = Instant.ofEpochMilli(dueAt).atZone(zone).toLocalDate()
        // Counts calendar days between the two dates, not 24-hour spans, so 23:59 today to 00:01
        // tomorrow gives 1. Past dues give negative offsets and fall through to a date.
        val dayOffset = ChronoUnit.DAYS.between(today, dueDate)
        val day = when {
            dayOffset == 0L -> DueDay.Today
            dayOffset == 1L -> DueDay.Tomorrow
            // Beyond six days a weekday name would be ambiguous, so a date is used.
            dayOffset in 2..LAST_WEEKDAY_OFFSET -> DueDay.Weekday(dueDate.dayOfWeek)
            // The flag is set when the due falls in a different year than today.
            else -> DueDay.Date(dueDate, dueDate.year != today.year)
        }
        // A timed due is overdue as soon as its instant passes. A date-only due is overdue only
        // once its whole day is over.
        val overdue = if (dueHasTime) dueAt < nowMs else dueDate.isBefore(today)
        return TodoDue(day, dueHasTime, overdue)
    }
}
