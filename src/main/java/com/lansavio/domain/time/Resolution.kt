/*
 * Result of resolving one expression; saidDay and saidDays are the day or range the parser lends
 * to neighbours with no day.
 */
package com.lansavio.domain.time

import java.time.LocalDate
import java.time.ZonedDateTime

internal class Resolution(
    val at: ZonedDateTime,
    val hasTime: Boolean,
    val confidence: Float,
    val saidDay: LocalDate?,
    val part: DayPart?,
    val precision: TimePrecision,
    val endAt: ZonedDateTime? = null,
    val saidDays: DayRange? = null,
    val startAt: ZonedDateTime? = null,
)
