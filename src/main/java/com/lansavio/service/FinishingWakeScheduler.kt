package com.lansavio.service

import android.content.Context
import com.lansavio.domain.finish.FinishingWake
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Wakes the app through [FinishingWakeJob] to finish queued recordings later. A wake already
 * pending is left as it is.
 */
@Singleton
class FinishingWakeScheduler internal constructor(private val jobs: Jobs) : FinishingWake {

    @Inject
    constructor(@ApplicationContext context: Context) : this(AndroidJobs(context))

    /** The one wake job. */
    interface Jobs {
        fun exists(): Boolean
        fun schedule()
        fun cancel()
    }

    override fun schedule() {
        if (!jobs.exists()) jobs.schedule()
    }

    override fun cancel() = jobs.cancel()
}
