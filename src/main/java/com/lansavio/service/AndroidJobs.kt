/*
 * Backs the finishing wake scheduler's job hooks with JobScheduler, using job ID 41001 for lookup,
 * scheduling and cancelling alike, so a new schedule replaces any pending one. Lookup and
 * scheduling log failures instead of throwing.
 */
package com.lansavio.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * [FinishingWakeScheduler.Jobs] over Android's `JobScheduler`.
 */
internal class AndroidJobs(private val context: Context) : FinishingWakeScheduler.Jobs {

    /**
     * Fetched on each access and may be null, in which case the lookup reports no job and cancel
     * does nothing.
     */
    private val scheduler
        get() = context.getSystemService(JobScheduler::class.java)

    override fun exists(): Boolean = try {
        // 41001 is the finishing wake job's ID.
        scheduler?.getPendingJob(41001) != null
    } catch (e: RuntimeException) {
        Log.w(TAG, "Finishing wake job not looked up", e)
        false
    }

    override fun schedule() {
        // No constraints set: JobScheduler decides when it can run.
        val job = JobInfo.Builder(
            41001,
            ComponentName(context, FinishingWakeJob::class.java),
        ).setPersisted(true).build()

        val result = try {
            scheduler?.schedule(job)
        } catch (e: RuntimeException) {
            // The host may refuse the job.
            Log.w(TAG, "Finishing wake job not scheduled", e)
            return
        }
        // A null scheduler leaves result null, which also lands here and is logged as result null.
        if (result != JobScheduler.RESULT_SUCCESS) {
            Log.w(TAG, "Finishing wake job not scheduled (result $result)")
        }
    }

    override fun cancel() {
        scheduler?.cancel(41001)
    }

    private companion object {
        const val TAG = "LansavioFinishing"
    }
}
