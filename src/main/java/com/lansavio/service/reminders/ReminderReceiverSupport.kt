package com.lansavio.service.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.FinishingWake
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

private const val TAG = "Reminders"

/** Upper bound for the background work of a single broadcast. */
private const val WORK_TIMEOUT_MS = 9_000L

/**
 * SupervisorJob keeps one failed broadcast's work from cancelling the shared scope for later
 * broadcasts.
 */
private val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Resolved through a Hilt entry point, since receivers here are not injected. */
fun Context.reminderScheduler(): AndroidReminderScheduler {
    val entryPoint =
        EntryPointAccessors.fromApplication(applicationContext, ReminderEntryPoint::class.java)
    return entryPoint.reminderScheduler()
}

fun Context.finishingQueue(): FinishingQueue =
    EntryPointAccessors.fromApplication(applicationContext, FinishingEntryPoint::class.java).finishingQueue()

fun Context.finishingWake(): FinishingWake =
    EntryPointAccessors.fromApplication(applicationContext, FinishingEntryPoint::class.java).finishingWake()

/**
 * Must be called from onReceive, since goAsync keeps the broadcast open only until finish is
 * called.
 */
fun BroadcastReceiver.doInBackground(work: suspend () -> Unit) {
    val pending = goAsync()
    receiverScope.launch {
        try {
            // A timeout throws, is caught below, and still reaches finish.
            withTimeout(WORK_TIMEOUT_MS) { work() }
        } catch (e: Exception) {
            // Failures, including the timeout, are only logged.
            Log.e(TAG, "Reminder work failed", e)
        } finally {
            // Tells the system this broadcast is done.
            pending.finish()
        }
    }
}
