package com.lansavio.domain.time

import java.time.LocalDate

// first..last is the full span; likely is our best guess of the actual day, by default the first day.
class DayRange(val first: LocalDate, val last: LocalDate, val likely: LocalDate = first)
