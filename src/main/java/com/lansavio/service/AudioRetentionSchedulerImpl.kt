package com.lansavio.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.lansavio.domain.usecase.audio.AudioRetentionScheduler
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Schedules and cancels [AudioRetentionJob] as [AudioRetentionScheduler] through the
 * [JobScheduler].
 *
 * Two runs, named the same in the log of [AudioRetentionJob]:
 *
 *  * job 41002: the daily run, once a day while the phone charges.
 *  * job 41003: the "at once" run.
 */
@Singleton
class AudioRetentionSchedulerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
) : AudioRetentionScheduler {

    private val component: ComponentName
        get() = ComponentName(context, AudioRetentionJob::class.java)

    override fun scheduleDaily() {
        // Without a JobScheduler nothing is scheduled and nothing is logged.
        val scheduler = jobScheduler() ?: return

        // The daily run is not scheduled anew while it is still pending, so its run
        // date is not pushed back.
        if (scheduler.getPendingJob(41002) != null) return

        // Id 41002 is also what [cancel] and the pending check use; 24 h is 86_400_000 ms.
        // setPersisted needs the RECEIVE_BOOT_COMPLETED permission, or schedule throws.
        val job = JobInfo.Builder(41002, component)
            .setPeriodic(24 * 60 * 60 * 1000L) // once a day
            // Only while charging; the job is kept across reboots.
            .setRequiresCharging(true)
            .setPersisted(true)
            .build()
        schedule(scheduler, job, which = "Daily")
    }

    /**
     * Cancelling an id with no job does nothing; a running job is stopped through onStopJob.
     */
    override fun cancel() {
        val scheduler = jobScheduler() ?: return
        scheduler.cancel(41002) // the daily run
        scheduler.cancel(41003) // a pending "at once" run
    }

    /**
     * No constraints. Scheduling under an existing id replaces the pending job and stops one still
     * running.
     */
    override fun runNow() {
        val scheduler = jobScheduler() ?: return
        val job = JobInfo.Builder(41003, component).build()
        schedule(scheduler, job, which = "At once")
    }

    private fun jobScheduler(): JobScheduler? =
        context.getSystemService(JobScheduler::class.java)

    private fun schedule(scheduler: JobScheduler, job: JobInfo, which: String) {
        val result = try {
            scheduler.schedule(job)
        } catch (e: RuntimeException) {
            // The scheduler may throw, e.g. past its limit of scheduled jobs; the failure
            // is logged, not thrown on.
            Log.w(TAG, "$which retention run not scheduled", e)
            return
        }
        // Any other result is RESULT_FAILURE; it is only logged.
        if (result != JobScheduler.RESULT_SUCCESS) {
            Log.w(TAG, "$which retention run not scheduled (result $result)")
        }
    }

    private companion object {
        const val TAG = "LansavioRetention"
    }
}
