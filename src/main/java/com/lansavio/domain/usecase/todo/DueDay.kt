package com.lansavio.domain.usecase.todo

import java.time.DayOfWeek
import java.time.LocalDate

/** An explicit due day said in a transcript: "today", "tomorrow", a weekday or a date. */
sealed interface DueDay {

    /** What was said: "today". */
    data object Today : DueDay

    /** What was said: "tomorrow". */
    data object Tomorrow : DueDay

    /** What was said: a weekday. */
    data class Weekday(val dayOfWeek: DayOfWeek) : DueDay

    /** What was said: a date, and whether it came with a year. */
    data class Date(val date: LocalDate, val withYear: Boolean) : DueDay
}
