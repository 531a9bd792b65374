/*
 * Checks that FinishingWakeScheduler schedules a single JobScheduler job under a fixed id, run by
 * FinishingWakeJob. Scheduling again must keep the pending job, and cancel must leave nothing
 * pending.
 */
package com.lansavio.service

import android.app.Application
import android.app.job.JobScheduler
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FinishingWakeSchedulerTest {
    @Test
    fun schedulesOneWakeJobAndCancelsIt() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val jobs = context.getSystemService(JobScheduler::class.java)!!
        val wake = FinishingWakeScheduler(context)
        wake.schedule()
        // !! fails the test if no job is pending under that id after the first schedule.
        val first = jobs.getPendingJob(41001)!!
        // A wake already pending is kept, not replaced.
        wake.schedule()
        assertEquals(first, jobs.getPendingJob(41001))
        assertEquals(FinishingWakeJob::class.java.name, first.service.className)
        wake.cancel()
        assertEquals(0, jobs.allPendingJobs.size)
    }
}
