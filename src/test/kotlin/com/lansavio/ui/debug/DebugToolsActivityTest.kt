package com.lansavio.ui.debug

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.audio.Wav
import com.lansavio.data.config.ModelSource
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.firstrun.FirstRunStore
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.feature.reader.ToyReaderFiles
import com.lansavio.ui.R
import java.io.File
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

/** Debug actions started by the `action` extra, on the real application and Hilt graph. */
@RunWith(AndroidJUnit4::class)
class DebugToolsActivityTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun start(action: String, vararg extras: Pair<String, Any>): DebugToolsActivity {
        val intent = Intent(context, DebugToolsActivity::class.java).putExtra("action", action)
        extras.forEach { (name, value) -> if (value is Int) intent.putExtra(name, value) else intent.putExtra(name, "$value") }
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
        val store = FirstRunStore(context)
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

    private fun assertLogged(tag: String, text: String) =
        assertTrue(ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }, ShadowLog.getLogsForTag(tag).any { text in it.msg })

    @Test
    fun reportingActionsLogWhatTheyFindAndChangeNoRecording() {
        val tools = start("armloads", "minutes" to "5")
        assertLogged("DebugTools", "Debug load settings armed for every AI model load for 5 min")
        start("armloads", "minutes" to "61")
        assertLogged("DebugTools", "Arm loads: minutes must be 0-60, not 61")

        // A 40-day-old recording with nothing said: the dry run would delete it, and leaves it.
        val created = System.currentTimeMillis() - 40 * 86_400_000L
        runBlocking {
            tools.sessionDao.insert(
                TranscriptionSessionEntity(
                    "old", null, created, created, "SIMPLE_LISTENING", "en", "en", 1_000, "REAL_TIME", null,
                    zoneId = "UTC", categoryId = null, latitude = null, longitude = null, locationAccuracyMeters = null,
                    placeName = null, transcriptModel = null, language = null, nameByOwner = false,
                ),
            )
        }
        val wav = File(File(context.filesDir, "audio"), "old.wav").apply {
            parentFile!!.mkdirs()
            writeBytes(Wav.header(32_000) + ByteArray(32_000))
        }
        // The extras stand in for the stored rules; 0 days turns compression off.
        start("", "retention_days_ahead" to "0", "retention_compress_days" to "0", "retention_delete_days" to "30")
        assertLogged("LansavioRetention", "Retention dry run, 0 days ahead, compress after never, delete after 30: " +
            "compress 0 (0.0 MB), delete audio 0 (0.0 MB), delete recording 1 (0.0 MB)")
        assertLogged("LansavioRetention", "Retention dry run: delete recording old (0.0 MB)")
        assertTrue(wav.isFile && runBlocking { tools.sessionDao.getSession("old").first() } != null)

        start("restore-before-redo", "session" to "old")
        assertLogged("DebugTools", "restore-before-redo: nothing kept for old")
        start("mark-owner-edits", "session" to "gone")
        assertLogged("DebugTools", "mark-owner-edits: no recording gone")

        start("dump-settings")
        val dump = File(File(context.filesDir, "debug"), "settings-dump.txt").readText()
        assertTrue(dump, "llmEnabled=true" in dump && "reader ${ReaderModelId.INT8.id} downloaded=false" in dump)
    }

    @Test
    fun firstRunSourceAndReaderDownloadTakeTheModelsFromTheGivenServer() {
        ShadowBuild.setHardware("ranchu")
        val server = ToyReaderFiles.install(context, download = false)
        try {
            val base = ModelSource.server!!.base
            val manifest = ModelSource.server!!.files.entries.joinToString("\n") { (path, file) -> "${file.sha256} ${file.bytes} $path" }
            ModelSource.clear(context)
            server.createContext("/manifest.txt") { exchange ->
                exchange.sendResponseHeaders(200, manifest.toByteArray().size.toLong())
                exchange.responseBody.use { it.write(manifest.toByteArray()) }
            }

            start("firstrun-source", "url" to "${base}manifest.txt")
            assertEquals(base, ModelSource.server?.base)
            assertLogged("LansavioFirstRun", "Model source: $base, ${manifest.lines().size} files")

            // The phone is on a working Wi-Fi network.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetworkCapabilities.newInstance()
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(wifi).addCapability(it) }
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, wifi) }

            start("reader-download", "variant" to "int8")
            assertTrue(
                ShadowLog.getLogsForTag("DebugTools").joinToString("\n") { it.msg },
                ModelDownloadManager(context).readerModelVerified(ReaderModelId.INT8),
            )
        } finally {
            server.stop(0)
            ModelSource.clear(context)
        }
    }

    @Test
    fun seedMalayalamWritesOlderRecordingsOnAnEmulator() {
        ShadowBuild.setHardware("ranchu")
        val seeded = start("seed-malayalam", "kind" to "backfill", "lines" to 3)
        val lines = runBlocking { seeded.segmentDao.getSegmentsBySession(MalayalamSeed.JUNK).first() }
        assertEquals(3, lines.size)
        assertTrue(lines.all { ReadableSegments.needsReader(it.text) })
        assertEquals("My own name for it", runBlocking { seeded.sessionDao.getSession(MalayalamSeed.EDITED).first()!!.name })

        // The notes-ready cue for a seeded recording posts its notification.
        start("notes-ready", "session" to MalayalamSeed.JUNK)
        shadowOf(Looper.getMainLooper()).idle()
        val notes = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(MalayalamSeed.JUNK, 1007)
        assertEquals(context.getString(R.string.g_notif_notes_ready), notes.extras.getString(Notification.EXTRA_TITLE))

        start("seed-malayalam", "kind" to "sideways")
        assertLogged("DebugTools", "seed-malayalam: --es kind is backfill, new or both, not sideways")
        start("setup")
        assertLogged("DebugTools", "Starter categories set up")
    }

    @Test
    fun modelActionsRefuseAModelTheyDoNotKnow() {
        start("memtest", "model" to "nope")
        assertLogged("DebugTools", "Memtest: no model nope, only e2b or 1b")
        start("prewarm", "model" to "nope")
        assertLogged("DebugTools", "Prewarm: no model nope, only e2b, 1b, parakeet, cohere or ml")
        start("transcribe", "session" to "old", "model" to "nope")
        assertLogged("DebugTools", "Debug transcribe: no speech model nope")
    }
}
