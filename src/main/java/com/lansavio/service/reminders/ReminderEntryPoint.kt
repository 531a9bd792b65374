package com.lansavio.service.reminders

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hands the singleton [AndroidReminderScheduler] to code that Hilt does not
 * construct, so it reuses the same engine instead of building a second one.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ReminderEntryPoint {
    fun reminderScheduler(): AndroidReminderScheduler
}
