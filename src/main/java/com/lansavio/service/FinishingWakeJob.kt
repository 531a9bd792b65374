package com.lansavio.service

import android.app.job.JobParameters
import android.app.job.JobService
import com.lansavio.domain.finish.FinishingQueue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The job [FinishingWakeScheduler] schedules: the finishing queue runs under it until its work
 * is done or the system stops it.
 */
@AndroidEntryPoint(JobService::class)
class FinishingWakeJob : Hilt_FinishingWakeJob() {

    @Inject lateinit var finishingQueue: FinishingQueue

    override fun onStartJob(params: JobParameters): Boolean {
        finishingQueue.runUnderWakeJob { jobFinished(params, false) }
        return true
    }

    /** The queue schedules a new wake when its work must go on. */
    override fun onStopJob(params: JobParameters): Boolean {
        finishingQueue.wakeJobStopped()
        return false
    }
}
