package com.lansavio.service.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles reminder alarms and the done/snooze actions of reminder notifications.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val scheduler = context.reminderScheduler()
        // Read before the action check; it is null for alarms, which do not need it.
        val todoId = intent.getStringExtra("com.lansavio.extra.TODO_ID")
        // Any other action is ignored.
        when (intent.action) {
            // An alarm only triggers a full reschedule, off the main thread.
            ACTION_ALARM -> doInBackground {
                scheduler.reschedule()
            }
            // Done and snooze act on a single todo, so they are ignored without its id.
            ACTION_DONE -> todoId?.let { doInBackground { scheduler.markDone(it) } }
            ACTION_SNOOZE -> todoId?.let { doInBackground { scheduler.snooze(it) } }
        }
    }

    companion object {
        const val ACTION_ALARM = "com.lansavio.action.REMINDER_ALARM"
        const val ACTION_DONE = "com.lansavio.action.REMINDER_DONE"
        const val ACTION_SNOOZE = "com.lansavio.action.REMINDER_SNOOZE"
    }
}
