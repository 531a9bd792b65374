package com.lansavio.ui.debug

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.firstrun.FirstRunStore
import com.lansavio.domain.firstrun.FirstRunStage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess

/** Debug actions started by the `action` extra, on the real application and Hilt graph. */
@RunWith(AndroidJUnit4::class)
class DebugToolsActivityTest {

    private fun start(action: String, vararg extras: Pair<String, String>): DebugToolsActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext<Context>(), DebugToolsActivity::class.java)
            .putExtra("action", action)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        val activity = Robolectric.buildActivity(DebugToolsActivity::class.java, intent).setup().get()
        // The actions end the activity once their background work is done; give it real time.
        val deadline = System.currentTimeMillis() + 20_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("$action did not end its activity", activity.isFinishing)
        return activity
    }

    @Test
    fun seedWritesTheDemoRecordingsOnAnEmulatorOnly() {
        val refused = start("seed")
        assertEquals(0, runBlocking { refused.sessionDao.getSessionCount() })

        ShadowBuild.setHardware("ranchu")
        val seeded = start("seed")
        assertTrue(runBlocking { seeded.sessionDao.getSessionCount() } > 0)
        assertNotNull(runBlocking { seeded.sessionDao.getSession("demo-0").first() })
    }

    @Test
    fun firstRunStageAndResetChangeTheStoredStage() {
        ShadowBuild.setHardware("ranchu")
        val store = FirstRunStore(ApplicationProvider.getApplicationContext<Context>())
        val pid = Process.myPid()

        start("firstrun-stage", "stage" to "sideways")
        assertEquals(FirstRunStage.GET_READY, store.read { 0L }.stage)
        assertFalse(ShadowProcess.wasKilled(pid))

        start("firstrun-stage", "stage" to " ready ")
        assertEquals(FirstRunStage.READY, store.read { 0L }.stage)
        assertTrue(ShadowProcess.wasKilled(pid))

        ShadowProcess.clearKilledProcesses()
        start("firstrun-reset")
        assertEquals(FirstRunStage.GET_READY, store.read { 0L }.stage)
        assertTrue(ShadowProcess.wasKilled(pid))
    }
}
