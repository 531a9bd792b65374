/*
 * Starts DebugToolsActivity with an action extra and checks each action's effect: database rows,
 * files, stored stage, logs, notifications and process kills. start() builds the activity through
 * Robolectric and polls until it finishes, since the actions end the activity only after their
 * background work. Results are read back through the activity's DAOs, ShadowLog and files under
 * the app's folders. Tests that serve model files run a ToyReaderFiles server, then stop it and
 * clear ModelSource in finally.
 */
package com.lansavio.ui.debug

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.audio.Wav
import com.lansavio.data.config.ModelSource
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.putAiModelInPlace
import com.lansavio.putRecordedAudio
import com.lansavio.putSpeechModelInPlace
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.firstrun.FirstRunStore
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.feature.reader.ToyReaderFiles
import com.lansavio.ui.R
import java.io.File
import java.time.Duration
import com.lansavio.domain.firstrun.FirstRunStage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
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

    /**
     * An empty rule for the gallery test, which launches its own scenarios; the other tests use
     * Robolectric.buildActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** With [clock], the main looper's clock runs ahead too, for the service waits and settling pauses timed on it. */
    private fun start(action: String, vararg extras: Pair<String, Any>, clock: Boolean = false): DebugToolsActivity {
        val intent = Intent(context, DebugToolsActivity::class.java).putExtra("action", action)
        // Int values go in as Int extras and every other value as a string, so "lines" to 3 stays
        // an Int while "minutes" to "5" is a string.
        extras.forEach { (name, value) -> if (value is Int) intent.putExtra(name, value) else intent.putExtra(name, "$value") }
        // setup() takes the activity through create, start and resume, which starts the action.
        val activity = Robolectric.buildActivity(DebugToolsActivity::class.java, intent).setup().get()
        // The actions end the activity once their background work is done; give it real time.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s of wall time. Each pass runs the main looper's queued work, or with
        // clock advances its clock 500 ms, then sleeps 20 ms so background threads can progress.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) else shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("$action did not end its activity", activity.isFinishing)
        return activity
    }

    @Test
    fun seedWritesTheDemoRecordingsOnAnEmulatorOnly() {
        // With the default build hardware the seed is refused and the database stays empty.
        val refused = start("seed")
        assertEquals(0, runBlocking { refused.sessionDao.getSessionCount() })

        // With this hardware value the same action writes the demo recordings, among them one with
        // id demo-0.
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

        // An unknown stage stores GET_READY and leaves the process alive.
        start("firstrun-stage", "stage" to "sideways")
        assertEquals(FirstRunStage.GET_READY, store.read { 0L }.stage)
        assertFalse(ShadowProcess.wasKilled(pid))

        // Spaces around the value are ignored; setting READY kills the process, as the reset does
        // too.
        start("firstrun-stage", "stage" to " ready ")
        assertEquals(FirstRunStage.READY, store.read { 0L }.stage)
        assertTrue(ShadowProcess.wasKilled(pid))

        // Clears the kill record so the next check sees only the reset's kill.
        ShadowProcess.clearKilledProcesses()
        start("firstrun-reset")
        assertEquals(FirstRunStage.GET_READY, store.read { 0L }.stage)
        assertTrue(ShadowProcess.wasKilled(pid))
    }

    /**
     * On failure the message lists every message logged under the tag.
     */
    private fun assertLogged(tag: String, text: String) =
        assertTrue(ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }, ShadowLog.getLogsForTag(tag).any { text in it.msg })

    @Test
    fun reportingActionsLogWhatTheyFindAndChangeNoRecording() {
        // armloads accepts 5 minutes and refuses 61, outside its 0-60 range.
        val tools = start("armloads", "minutes" to "5")
        assertLogged("DebugTools", "Debug load settings armed for every AI model load for 5 min")
        start("armloads", "minutes" to "61")
        assertLogged("DebugTools", "Arm loads: minutes must be 0-60, not 61")

        // A 40-day-old recording with nothing said: the dry run would delete it, and leaves it.
        val created = System.currentTimeMillis() - 40 * 86_400_000L
        // created lies 40 days back: 40 × 86,400,000 = 3,456,000,000 ms, which overflows Int,
        // hence the L on the literal.
        runBlocking {
            tools.sessionDao.insert(
                TranscriptionSessionEntity(
                    "old", null, created, created, "SIMPLE_LISTENING", "en", "en", 1_000, "REAL_TIME", null,
                    zoneId = "UTC", categoryId = null, latitude = null, longitude = null, locationAccuracyMeters = null,
                    placeName = null, transcriptModel = null, language = null, nameByOwner = false,
                ),
            )
        }
        // An audio file for the recording, a WAV header plus 32,000 zero bytes, at audio/old.wav
        // in filesDir.
        val wav = File(File(context.filesDir, "audio"), "old.wav").apply {
            parentFile!!.mkdirs()
            writeBytes(Wav.header(32_000) + ByteArray(32_000))
        }
        // The extras stand in for the stored rules; 0 days turns compression off.
        start("", "retention_days_ahead" to "0", "retention_compress_days" to "0", "retention_delete_days" to "30")
        // With compression at 0 days the log reads compress after never; only the delete-after-30
        // rule catches the 40-day recording.
        assertLogged("LansavioRetention", "Retention dry run, 0 days ahead, compress after never, delete after 30: " +
            "compress 0 (0.0 MB), delete audio 0 (0.0 MB), delete recording 1 (0.0 MB)")
        assertLogged("LansavioRetention", "Retention dry run: delete recording old (0.0 MB)")
        // Being a dry run, it leaves both the audio file and the session row.
        assertTrue(wav.isFile && runBlocking { tools.sessionDao.getSession("old").first() } != null)

        // Actions aimed at data that is not there only log and return.
        start("restore-before-redo", "session" to "old")
        assertLogged("DebugTools", "restore-before-redo: nothing kept for old")
        start("mark-owner-edits", "session" to "gone")
        assertLogged("DebugTools", "mark-owner-edits: no recording gone")

        start("dump-settings")
        // dump-settings writes to debug/settings-dump.txt in filesDir.
        val dump = File(File(context.filesDir, "debug"), "settings-dump.txt").readText()
        // The dump must show the AI model enabled and the int8 reader not downloaded.
        assertTrue(dump, "llmEnabled=true" in dump && "reader ${ReaderModelId.INT8.id} downloaded=false" in dump)
    }

    @Test
    fun firstRunSourceAndReaderDownloadTakeTheModelsFromTheGivenServer() {
        ShadowBuild.setHardware("ranchu")
        // download = false installs the served files without fetching them; the returned server is
        // stopped in finally.
        val server = ToyReaderFiles.install(context, download = false)
        try {
            // Copies the base URL and a manifest from the installed source, then clears the source
            // so that only firstrun-source can set it again.
            val base = ModelSource.server!!.base
            val manifest = ModelSource.server!!.files.entries.joinToString("\n") { (path, file) -> "${file.sha256} ${file.bytes} $path" }
            ModelSource.clear(context)
            // The manifest is added as one more route on the same server, in hash, size, path line
            // format.
            server.createContext("/manifest.txt") { exchange ->
                exchange.sendResponseHeaders(200, manifest.toByteArray().size.toLong())
                exchange.responseBody.use { it.write(manifest.toByteArray()) }
            }

            // firstrun-source reads the manifest at this URL and takes the server base from it.
            start("firstrun-source", "url" to "${base}manifest.txt")
            assertEquals(base, ModelSource.server?.base)
            // The log counts one file per manifest line.
            assertLogged("LansavioFirstRun", "Model source: $base, ${manifest.lines().size} files")

            // The phone is on a working Wi-Fi network.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            // Builds the capabilities of a validated, unmetered Wi-Fi network with internet
            // access.
            val wifi = ShadowNetworkCapabilities.newInstance()
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(wifi).addCapability(it) }
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // Sets them on the active network, then hands them to each registered network callback
            // as well.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, wifi) }

            // reader-download fetches the int8 reader from that server; on failure the DebugTools
            // log becomes the assertion message.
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
        // lines is an Int extra, so three lines are written for the JUNK recording.
        val seeded = start("seed-malayalam", "kind" to "backfill", "lines" to 3)
        val lines = runBlocking { seeded.segmentDao.getSegmentsBySession(MalayalamSeed.JUNK).first() }
        assertEquals(3, lines.size)
        // Each seeded line is one that ReadableSegments.needsReader marks true.
        assertTrue(lines.all { ReadableSegments.needsReader(it.text) })
        // The EDITED recording keeps the owner's own name.
        assertEquals("My own name for it", runBlocking { seeded.sessionDao.getSession(MalayalamSeed.EDITED).first()!!.name })

        // The notes-ready cue for a seeded recording posts its notification.
        start("notes-ready", "session" to MalayalamSeed.JUNK)
        // Idles the main looper so the notification posted by notes-ready is there to read.
        shadowOf(Looper.getMainLooper()).idle()
        // The notification is looked up by the session id as its tag, plus a fixed id.
        val notes = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(MalayalamSeed.JUNK, 1007)
        assertEquals(context.getString(R.string.g_notif_notes_ready), notes.extras.getString(Notification.EXTRA_TITLE))

        start("seed-malayalam", "kind" to "sideways")
        // An unknown kind only logs the accepted values.
        assertLogged("DebugTools", "seed-malayalam: --es kind is backfill, new or both, not sideways")
        start("setup")
        assertLogged("DebugTools", "Starter categories set up")
    }

    @Test
    fun modelActionsRefuseAModelTheyDoNotKnow() {
        // memtest, prewarm and transcribe each refuse an unknown model name and log what they
        // accept.
        start("memtest", "model" to "nope")
        assertLogged("DebugTools", "Memtest: no model nope, only e2b or 1b")
        start("prewarm", "model" to "nope")
        assertLogged("DebugTools", "Prewarm: no model nope, only e2b, 1b, parakeet, cohere or ml")
        start("transcribe", "session" to "old", "model" to "nope")
        assertLogged("DebugTools", "Debug transcribe: no speech model nope")
    }

    /** A stored recording of [lines], from the real database. */
    private fun recording(tools: DebugToolsActivity, id: String, vararg lines: String) = runBlocking {
        // The recording starts a minute ago and lasts 20 s.
        val at = System.currentTimeMillis() - 60_000
        tools.sessionDao.insert(
            TranscriptionSessionEntity(
                id, null, at, at + 20_000, "SIMPLE_LISTENING", "en", "en", 20_000, "REAL_TIME", null,
                zoneId = "UTC", categoryId = null, latitude = null, longitude = null, locationAccuracyMeters = null,
                placeName = null, transcriptModel = null, language = null, nameByOwner = false,
            ),
        )
        // Lines get ids id-0, id-1 and so on, one second apart: for r1, r1-1 starts at at + 1,000.
        lines.forEachIndexed { i, text -> tools.segmentDao.insert(TranscriptionSegmentEntity("$id-$i", id, text, at + i * 1_000L, true)) }
    }

    @Test
    fun memtestAndPrewarmRunOnTheLiveModel() {
        putAiModelInPlace(context)
        start("memtest", "model" to "1b", clock = true)
        assertLogged("DebugTools", "Memtest 1b done: load ")
        // The memtest answer must not come back with zero tokens.
        assertFalse(ShadowLog.getLogsForTag("DebugTools").any { "answer 0 tokens" in it.msg })
        start("prewarm", "model" to "1b", "rate" to "5")
        // A rate of 5 is below the 10-1000 MB/s range and is refused; " 200 " is trimmed and
        // accepted.
        assertLogged("DebugTools", "Prewarm 1b: no rate of 10-1000 MB/s given (rate=5)")
        start("prewarm", "model" to "1b", "rate" to " 200 ", clock = true)
        assertLogged("DebugTools", "cached pages dropped first for 1 of 1 files")
        start("prewarm", "model" to "parakeet", "rate" to "200", clock = true)
        // Only the AI model was placed in this test, so the Parakeet prewarm does not run.
        assertLogged("DebugTools", "Prewarm parakeet not run: Parakeet v3 is not on the phone")
    }

    @Test
    fun rerunStoresTheNotesOfItsLastRun() {
        putAiModelInPlace(context)
        // minutes 0 disarms the debug load settings before the rerun.
        val tools = start("armloads", "minutes" to "0")
        assertLogged("DebugTools", "Debug load settings no longer armed")
        recording(
            tools, "r1",
            "We met Anna today to plan the budget for the new office in Berlin.",
            "I have to call the bank on Friday about the loan for the office.",
            "Then we talked about the team trip in May and who will book the hotel.",
        )
        // Two note runs with store=true; only the last run is kept, which gives one insight row.
        start("rerun", "session" to "r1", "step" to "notes", "times" to "2", "store" to "true", clock = true)
        assertLogged("DebugTools", "Debug rerun notes of r1 2/2: a final note")
        assertLogged("DebugTools", "Debug rerun notes of r1 done, stored the last run")
        assertEquals(1, runBlocking { tools.insightDao.getInsightsBySession("r1").first() }.size)
    }

    @Test
    fun transcribeRedoesTheLinesFromTheStoredAudio() {
        putSpeechModelInPlace(context)
        val tools = start("armloads", "minutes" to "0")
        recording(tools, "t1", "A line the live model heard wrong.")
        // Recorded audio for t1 gives transcribe something to rebuild the lines from.
        putRecordedAudio(context, "t1")

        start("transcribe", "session" to "t1", "model" to "parakeet-v3")
        assertLogged("DebugTools", "Debug transcribe done: session=t1 model=parakeet-v3 outcome=Replaced")
        val lines = runBlocking { tools.segmentDao.getSegmentsBySession("t1").first() }
        // The old line must be gone and at least one new line in its place.
        assertTrue(lines.toString(), lines.none { it.text == "A line the live model heard wrong." } && lines.isNotEmpty())
    }

    @Test
    fun selftestsReadTheInputInTheirFolderAndWriteTheirOutput() {
        val server = ToyReaderFiles.install(context)
        try {
            // Selftests read from and write to debug/reader under the external files folder.
            val folder = File(context.getExternalFilesDir("debug"), "reader").apply { mkdirs() }
            File(folder, "lines.txt").writeText("നന്ദി സുഹൃത്തേ\nവീട് നന്ദി\n")
            // Two input lines, so the log reports 2 lines and read.tsv holds the output.
            start("reader-selftest", "variant" to "int8", "input" to "lines.txt", "out" to "read.tsv", clock = true)
            assertLogged("DebugTools", "Reader selftest int8 done: 2 lines")
            val read = File(folder, "read.tsv").readText()
            assertTrue(read, "thanks friend" in read)

            // An input cell is preprocessed first, so its words are the model's pieces.
            File(folder, "v0b_inputs.tsv").writeText("name\tinput\n\"one\"\t\"നന്ദി സുഹൃത്തേ\"\n")
            start("tokenizer-selftest", "variant" to "int8", clock = true)
            // The one row splits into two pieces, none of them unknown.
            assertLogged("DebugTools", ": 1 lines, 2 pieces, 0 unknown in 0 lines, 0 lines over 253 pieces")
            val pieces = File(folder, "v0b-int8.tsv").readLines()
            // The header sits on the output's second line and the row for one on its third.
            assertEquals(pieces.toString(), "name\ttext\tmatches\tpieces\tids\tunknown\tparts", pieces[1])
            assertTrue(pieces.toString(), pieces[2].startsWith("\"one\"\t"))
        } finally {
            server.stop(0)
            ModelSource.clear(context)
        }
    }

    @Test
    fun screenAndTabOpenAGalleryScene() {
        fun open(vararg extras: Pair<String, Any>) = ActivityScenario.launch<DebugToolsActivity>(
            Intent(context, DebugToolsActivity::class.java).apply {
                // Int and Float extras keep their type, so level stays a Float; every other value
                // becomes a string.
                extras.forEach { (name, value) -> if (value is Int) putExtra(name, value) else if (value is Float) putExtra(name, value) else putExtra(name, "$value") }
            },
        )
        // Matches substrings, so text inside a longer node counts.
        fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

        // A translation scene opens on its translation; the tab extra opens the transcript instead.
        open("screen" to "recording_translate_live", "level" to 0.9f).use {
            // use closes each scenario, so the next launch starts on a fresh activity.
            compose.waitUntil(10_000) { shown("The shelves for the workshop arrive on Tuesday.") }
            assertFalse(shown("Die Regale für die Werkstatt kommen am Dienstag."))
        }
        open("screen" to "recording_translate_live", "tab" to 0).use {
            // With tab 0 the transcript line shows and the translation's line does not.
            compose.waitUntil(10_000) { shown("Die Regale für die Werkstatt kommen am Dienstag.") }
            assertFalse(shown("The shelves for the workshop arrive on Tuesday."))
        }
        // A first-run home scene shows its recordings.
        open("screen" to "firstrun_nudge_ping").use {
            compose.waitUntil(10_000) { shown("Shopping for the weekend") }
        }
        // An unknown screen lists the scenes.
        open("screen" to "sideways").use {
            // An unknown screen name falls back to the list of scenes, titled Gallery states.
            compose.waitUntil(10_000) { shown("recording_translate_live") }
            assertTrue(shown("Gallery states"))
        }
    }
}
