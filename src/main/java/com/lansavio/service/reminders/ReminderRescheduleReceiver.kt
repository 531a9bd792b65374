package com.lansavio.service.reminders

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reschedules reminders after boot, app updates, clock changes and exact-alarm permission changes,
 * and resumes the finishing queue where the action allows it.
 */
class ReminderRescheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Actions outside ACTIONS do nothing at all.
        if (intent.action !in ACTIONS) return

        val scheduler = context.reminderScheduler()
        // Rescheduling runs in the background, while the finishing queue below is resumed
        // synchronously on this thread.
        doInBackground { scheduler.reschedule() }

        // Only some of these actions resume the finishing queue (see FinishingResume).
        val resume = FinishingResume.of(intent.action) ?: return
        // The wake, when used, is scheduled before the queue resumes.
        if (resume.schedulesWake) context.finishingWake().schedule()
        context.finishingQueue().resume(mayStartForeground = resume.mayStartForeground)
    }

    private companion object {
        val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
        )
    }
}
