package com.lansavio.domain.time

/**
 * @param wakingHours range of clock hours treated as waking hours.
 * @param dateOnlyHour hour assumed when a date carries no time-of-day.
 */
data class TimePolicy(
    val preferFuture: Boolean = true,
    val nextWeekdayMeansFollowingWeek: Boolean = false,
    val wakingHours: IntRange = 7..21,
    val dateOnlyHour: Int = 9,
)
