/*
 * Ranks how specific a found time phrase was, from an exact clock time down to a span of several
 * days.
 */
package com.lansavio.domain.time

enum class TimePrecision {
    /** A specific clock time was given ("resume at 2pm"). */
    EXACT,

    /** A part of day without an exact minute: morning, afternoon, evening, night. */
    PART_OF_DAY,

    /** Only a day/date pin ("remind me Friday"). */
    DAY,

    /** A range of days such as "next week" or "this weekend" without a clock time. */
    DAYS_RANGE,
}
