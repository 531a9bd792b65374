package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.TodoKind
import com.lansavio.domain.time.TimePolicy
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Works out the instant a todo's reminder fires.
 */
object TodoReminderTime {

    /** Timed appointments are reminded this long before they start. */
    private val APPOINTMENT_LEAD_MS = TimeUnit.HOURS.toMillis(1)

    /**
     * The epoch millis of [date] at [time] in [zone]; without a time, at the
     * policy's hour of day.
     */
    fun dueAt(
        date: LocalDate,
        time: LocalTime?,
        zone: ZoneId,
        policy: TimePolicy = TimePolicy(),
    ): Long =
        date.atTime(time ?: policyHour(policy)).atZone(zone).toInstant().toEpochMilli()

    /**
     * The instant the reminder should go off, or null when it should not exist.
     * Measured against [nowMs]: the lead time is used while it is still ahead,
     * then the due itself, and nothing once both have passed.
     */
    fun of(
        dueAt: Long?,
        dueHasTime: Boolean,
        kind: TodoKind,
        nowMs: Long,
        zone: ZoneId,
        policy: TimePolicy = TimePolicy(),
    ): Long? {
        // Without a due there is never a reminder.
        val due = dueAt ?: return null
        val resolvedDue = if (dueHasTime) {
            due
        } else {
            // Date only: pin it to the policy's hour of day.
            val date = Instant.ofEpochMilli(due).atZone(zone).toLocalDate()
            // The stored instant's calendar day in zone is re-pinned to the policy hour, whatever
            // time of day it held.
            dueAt(date, time = null, zone = zone, policy = policy)
        }
        // Only timed appointments get the one-hour lead. For example, due 10:00 and now 09:30:
        // 09:00 has passed, so the reminder fires at 10:00.
        val lead =
            if (kind == TodoKind.APPOINTMENT && dueHasTime) resolvedDue - APPOINTMENT_LEAD_MS else resolvedDue
        // Null when both the lead and the due lie before nowMs.
        return listOf(lead, resolvedDue).firstOrNull { it >= nowMs }
    }

    /**
     * coerceIn keeps LocalTime.of from throwing. A policy hour of 25 becomes 23:00.
     */
    private fun policyHour(policy: TimePolicy): LocalTime =
        LocalTime.of(policy.dateOnlyHour.coerceIn(0, 23), 0)
}
