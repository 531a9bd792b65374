package com.lansavio.domain.time

import java.time.ZonedDateTime

/**
 * One time expression found in the text.
 *
 * @param start start index of the span in the original string.
 * @param end end index of the span in the original string, exclusive.
 * @param hasTime true when the expression carried an explicit time of day.
 * @param at resolved instant.
 * @param endAt resolved window end when [precision] is [TimePrecision.DAYS_RANGE].
 * @param startAt explicit window start.
 * @param precision how specific the phrase was ("remind me Tuesday" vs "at 8pm").
 * @param confidence 0..1.
 */
data class TimeCandidate(
    val phrase: String,
    val start: Int,
    val end: Int,
    val at: ZonedDateTime,
    val hasTime: Boolean,
    val confidence: Float,
    val endAt: ZonedDateTime? = null,
    val precision: TimePrecision = if (hasTime) TimePrecision.EXACT else TimePrecision.DAY,
    val startAt: ZonedDateTime? = null,
)
