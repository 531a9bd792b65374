package com.lansavio.service.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lansavio.domain.usecase.reminder.ReminderAlarm
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The one shared alarm that wakes the reminder receiver.
 *
 * Arming again replaces the pending alarm with the new time. An exact alarm is
 * used when `canScheduleExactAlarms()` allows it; otherwise, or when the exact
 * alarm is refused, an inexact one is armed instead, so the reminder comes late
 * rather than not at all.
 */
@Singleton
class AndroidReminderAlarm
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) : ReminderAlarm {
        private val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)!!

        override fun arm(atMs: Long) {
            // With FLAG_UPDATE_CURRENT the existing alarm intent is reused, so arming again moves
            // the one alarm rather than adding a second.
            val operation = operation(PendingIntent.FLAG_UPDATE_CURRENT) ?: return

            if (alarmManager.canScheduleExactAlarms()) {
                try {
                    // Access can be revoked between the check and this call, so a
                    // SecurityException still falls through to the inexact alarm.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, operation)
                    return
                } catch (e: SecurityException) {
                    Log.w(TAG, "Exact alarm refused, arming an inexact one", e)
                }
            } else {
                Log.w(TAG, "Exact alarms not allowed, arming an inexact one")
            }

            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, operation)
        }

        override fun cancel() {
            // FLAG_NO_CREATE gives null when no alarm intent exists, so cancelling with nothing
            // armed does nothing.
            val operation = operation(PendingIntent.FLAG_NO_CREATE) ?: return
            alarmManager.cancel(operation)
            // Also cancels the intent itself, so a later FLAG_NO_CREATE lookup finds nothing.
            operation.cancel()
        }

        // Arm and cancel must build the same intent, action and request code, or cancel misses the
        // armed alarm.
        private fun operation(flag: Int): PendingIntent? =
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                Intent(context, ReminderReceiver::class.java).setAction("com.lansavio.action.REMINDER_ALARM"),
                flag or PendingIntent.FLAG_IMMUTABLE,
            )

        private companion object {
            const val TAG = "ReminderAlarm"

            /** One request code, so one alarm for everything. */
            const val REQUEST_CODE = 0
        }
    }
