package com.lansavio.domain.usecase.reminder

/**
 * Arms a reminder alarm for [atMs]; [cancel] drops a pending alarm.
 */
interface ReminderAlarm {
    fun arm(atMs: Long)
    /**
     * Takes no time or id, so callers cannot pick which pending alarm it drops.
     */
    fun cancel()
}
