package com.lansavio.domain.usecase.todo

/**
 * The outcome of [ReminderPrompts.decide].
 */
enum class ReminderPrompt { None, Ask, TurnedOff }
