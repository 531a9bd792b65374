/*
 * Runs FinishingJobDao against a fresh in-memory database per test instance, which is closed after
 * each test. The single test walks job rows through their life: made for a recording, claimed by
 * an owner and stepped. Another owner then takes a row back, a row is deferred and released, and
 * finally one is deleted and queued again as a redo.
 */
package com.lansavio.data.database

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.database.dao.FinishingJobDao
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FinishingJobDaoTest {

    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(), AppDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val jobs = db.finishingJobDao()

    @After
    fun close() = db.close()

    /**
     * Inserts a bare recording, which a job row needs before it is made.
     */
    private suspend fun recording(id: String) = db.transcriptionSessionDao().insert(
        TranscriptionSessionEntity(
            id, null, 1L, 1L, "SIMPLE_LISTENING", "", null, 0L, "REAL_TIME", null, null, null,
            null, null, null, null, null, null, false,
        ),
    )

    @Test
    fun queueRowsFollowTheRecordingAndTheirOwner() = runBlocking {
        // No row is made for a recording that does not exist.
        assertFalse(jobs.queue("gone", false, 1L))
        jobs.captureStarted("gone", "A", 1L)
        assertNull(jobs.get("gone"))

        recording("s1")
        recording("s2")
        jobs.captureStarted("s1", "A", 1L)
        assertEquals(FinishingJobDao.CAPTURING, jobs.get("s1")!!.state)
        // The true flag comes back as recognizerFailed on the claimed row.
        assertTrue(jobs.queue("s2", true, 5L))
        // Queuing s1 turns its capturing row into a queued one at time 10, later than the 5 given
        // to s2.
        assertTrue(jobs.queue("s1", false, 10L))

        // Oldest queued first; a redo is refused while a row exists.
        val claimed = jobs.claimNext("A")!!
        // s2 comes first because its queue time of 5 is older than the 10 given to s1.
        assertEquals("s2" to FinishingJobDao.RUNNING, claimed.sessionId to claimed.state)
        assertTrue(claimed.recognizerFailed)
        assertFalse(jobs.queueRedo("s2", "NOTES", 20L))

        // Attempts count repeats of the same step only.
        jobs.beginStep("s2", "LINES")
        jobs.beginStep("s2", "LINES")
        // Two starts of LINES count 2, and moving on to NOTES resets the count to 1.
        assertEquals(2, jobs.get("s2")!!.attempts)
        jobs.beginStep("s2", "NOTES")
        assertEquals(1, jobs.get("s2")!!.attempts)

        // Another owner's start takes back the running job, keeping its place.
        assertEquals(1, jobs.recoverForeign("B", 30L))
        assertEquals(listOf("s2", "s1"), jobs.observeAll().first().map { it.sessionId })
        assertEquals(5L, jobs.get("s2")!!.queuedAt)

        // A deferred job is skipped until released.
        jobs.defer("s2")
        // With s2 deferred, B gets s1 and then nothing.
        assertEquals("s1", jobs.claimNext("B")!!.sessionId)
        assertNull(jobs.claimNext("B"))
        assertEquals(1, jobs.releaseDeferred())
        assertEquals("s2", jobs.claimNext("B")!!.sessionId)

        jobs.delete("s2")
        // Once the row is gone, the redo is accepted and starts at the given step.
        assertTrue(jobs.queueRedo("s2", "NOTES", 40L))
        assertEquals("NOTES", jobs.get("s2")!!.nextStep)
        assertTrue(jobs.get("s2")!!.redo)
    }
}
