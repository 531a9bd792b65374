package com.lansavio.domain.usecase.todo

import java.time.LocalDate
import java.time.LocalTime

/** The date and time read for a to-do's due; either may be missing. */
data class TodoDueDraft(val date: LocalDate?, val time: LocalTime?)
