package com.lansavio.domain.usecase.todo

/**
 * When a to-do is due: the day it falls on, whether a time of day was given, and whether it is
 * overdue.
 */
data class TodoDue(
    val day: DueDay,
    val hasTime: Boolean,
    val overdue: Boolean,
)
