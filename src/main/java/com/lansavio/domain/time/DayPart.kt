package com.lansavio.domain.time

// parts of the day, each with the hour it stands for by default
enum class DayPart(val defaultHour: Int) {
    /**
     * Default hours are on a 24-hour clock and rise in declaration order.
     */
    MORNING(8),
    FORENOON(10),
    NOON(12),
    AFTERNOON(15),
    EVENING(19),
    NIGHT(22),
}
