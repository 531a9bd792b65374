package com.lansavio.domain.service

/**
 * Domain-facing wrapper around whatever schedules reminders.
 */
interface ReminderScheduler {
    /**
     * Suspending, so callers must run it inside a coroutine.
     */
    suspend fun reschedule()
}
