/*
 * Runs the app's background work end to end under Robolectric, on the real application: audio
 * retention, the backup pack in Downloads, the startup backfill, place capture while recording,
 * the update download, the finishing wake job and the one-time startup passes. Most tests seed
 * rows either directly with db, which opens and closes its own database handle, or through the
 * singletons that tools() takes from a launched DebugToolsActivity. They then start the work the
 * way the system or the user would, through onStartJob, an activity launch or a tap, and poll with
 * waitFor until a visible result appears. waitFor idles the main looper on every round and, when
 * asked, passes started LlmProcessingService intents to one shared ServiceController so the AI
 * work actually runs. stop() clears the microphone feed, the HTTP server and the model source
 * after every test.
 */
package com.lansavio.jobs

import android.Manifest
import android.app.Application
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.audio.Wav
import com.lansavio.data.config.ModelSource
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.database.entity.CategoryEntity
import com.lansavio.data.database.entity.FinishingJobEntity
import com.lansavio.data.database.entity.TodoEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.di.DatabaseModule
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.feature.reader.ToyReaderFiles
import com.lansavio.feedSpeech
import com.lansavio.putAiModelInPlace
import com.lansavio.putSpeechModelInPlace
import com.lansavio.service.AudioRetentionJob
import com.lansavio.service.FinishingWakeJob
import com.lansavio.service.LlmProcessingService
import com.lansavio.ui.MainActivity
import com.lansavio.ui.R
import com.lansavio.ui.debug.DebugToolsActivity
import com.lansavio.ui.design.modeLabelRes
import com.lansavio.ui.screens.FirstRunTags
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The app's background jobs, each started the way Android or the user starts it, on the real application. */
@RunWith(AndroidJUnit4::class)
class BackgroundJobsTest {
    /**
     * An empty rule launches no activity; the tests launch MainActivity themselves with
     * ActivityScenario, and the rule only finds and drives whatever compose tree is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read once per instance, and JUnit makes a new instance for each test, so ages such as now
     * minus 40 days are measured from the start of that test.
     */
    private val now = System.currentTimeMillis()
    /**
     * Set only by tests that serve files over local HTTP, so stop() can shut it down.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        // Drops the audio that feedSpeech queued, so a later test's recorder does not hear it.
        ShadowAudioRecord.clearSource()
        server?.stop(0)
        // Removes the download source that the update test points at its local server.
        ModelSource.clear(app)
    }

    /** The app's singletons, as the debug tools get them injected (an action that only logs and ends). */
    private fun tools(): DebugToolsActivity = Robolectric.buildActivity(
        DebugToolsActivity::class.java, Intent(app, DebugToolsActivity::class.java).putExtra("action", "armloads"),
    ).setup().get()

    /**
     * nameByOwner is true exactly when a name is given: session("harbour", now, "Harbour walk") is
     * named by its owner, while session("talk", t) has a null name and false; createdAt fills both
     * timestamp slots.
     */
    private fun session(id: String, createdAt: Long, name: String? = null) = TranscriptionSessionEntity(
        id, name, createdAt, createdAt, "SIMPLE_LISTENING", "en", "en", 0, "REAL_TIME", null, zoneId = "UTC",
        categoryId = null, latitude = null, longitude = null, locationAccuracyMeters = null, placeName = null,
        transcriptModel = SpeechModelId.LIVE.id, language = null, nameByOwner = name != null,
    )

    /**
     * Ids take the form sessionId-n, for example "bank-0", which is the id the to-do rows list as
     * their source; the time now + n keeps lines in the order they were inserted.
     */
    private fun line(sessionId: String, n: Int, text: String) =
        TranscriptionSegmentEntity("$sessionId-$n", sessionId, text, now + n, true)

    /** One second of silence as the recorder writes it. */
    private fun wav(sessionId: String) = File(File(app.filesDir, "audio"), "$sessionId.wav").apply {
        // The audio folder may not exist yet in a fresh app sandbox, and writeBytes would fail
        // without it.
        parentFile!!.mkdirs()
        // The header is given the same byte count as the zeroed data written after it, so the
        // header and the body agree.
        writeBytes(Wav.header(32_000) + ByteArray(32_000))
    }

    /**
     * Opens a fresh handle on every call and closes it in finally, so a failing assertion inside
     * the block still releases the database.
     */
    private fun <T> db(use: suspend (AppDatabase) -> T): T {
        val db = DatabaseModule.provideAppDatabase(app)
        try {
            return runBlocking { use(db) }
        } finally {
            db.close()
        }
    }

    /** What the app logged under the tags of the jobs here. */
    private fun appSaid() = listOf("LansavioFinishing", "LansavioReader", "LansavioFirstRun", "AhoxusExport", "LlmProcessingService")
        .flatMap(ShadowLog::getLogsForTag).joinToString("\n") { "${it.tag} ${it.msg} ${it.throwable ?: ""}" }

    /** Waits for [done]; with [services], runs the AI work's foreground service when the app starts it, as Android does. */
    private fun waitFor(what: String, seconds: Int = 45, services: Boolean = false, done: () -> Boolean) {
        // Counted as Long, so 45 seconds gives 45_000 ms with no risk of Int overflow at larger
        // values.
        val until = System.currentTimeMillis() + seconds * 1000L
        // The condition is checked before any idling, so a result that is already present returns
        // at once.
        while (!done()) {
            // On timeout, the failure message carries everything logged under the job tags, which
            // is usually where the reason is.
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; the app said:\n${appSaid()}" }
            // Robolectric's main looper is paused, so work posted to the main thread runs only
            // when it is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            if (services) runStartedServices()
            // Lets the app's background threads move on between polls.
            Thread.sleep(50)
        }
    }

    /**
     * One controller is reused for every start, so repeated starts reach the same running service,
     * as they do on Android.
     */
    private var processing: ServiceController<LlmProcessingService>? = null
    /**
     * Raised before each startCommand, so the first start gets id 1 and no two starts share an id.
     */
    private var startId = 0

    private fun runStartedServices() {
        while (true) {
            // nextStartedService removes each intent as it returns it; the loop ends once the
            // queue is empty.
            val intent = shadowOf(app).nextStartedService ?: return
            // Starts of any other service are taken off the queue and dropped.
            if (intent.component?.className != LlmProcessingService::class.java.name) continue
            // The service is built and created only on the first start it receives.
            val service = processing ?: Robolectric.buildService(LlmProcessingService::class.java, intent).create()
            processing = service
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The speech model as a finished download leaves it, so the app gets past its first run. */
    private fun speechModel() {
        putSpeechModelInPlace(app)
    }

    /**
     * Matches on a substring by default, so has("ma ma") is also true for a node reading "ma ma
     * ma".
     */
    private fun ComposeTestRule.has(text: String, substring: Boolean = true) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeTestRule.tap(text: String, substring: Boolean = true) {
        // Waits up to 10 s; when several nodes match, only the first one is clicked.
        waitUntil(10_000) { has(text, substring) }
        onAllNodesWithText(text, substring).onFirst().performClick()
    }

    private fun ComposeTestRule.tapDescribed(description: String) {
        // Waits up to 30 s, longer than tap, because the record button may take time to appear.
        waitUntil(30_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    /**
     * Launches the app and picks the QUIET choice on the first-run screen to reach home; the
     * speech model must already be in place.
     */
    private fun home() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(FirstRunTags.QUIET)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithTag(FirstRunTags.QUIET).onFirst().performClick()
    }

    @Test
    fun theRetentionJobCompressesAndDeletesOldAudioButNotAudioInUse() {
        // The phone's AAC encoder, and what the compressed files read back as.
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output -> output.put(input) },
        )
        val audio = File(app.filesDir, "audio")
        // The track's duration is 1_000_000 µs, one second, which matches the "1000" ms the
        // metadata retriever reports below and the one-second wav.
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)
            .apply { setLong(MediaFormat.KEY_DURATION, 1_000_000L) }
        // The extractor answers for the week.m4a.new path while the metadata retriever answers for
        // the final week.m4a, so both paths read back as one second of AAC.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(audio, "week.m4a.new").path), aac, ByteArray(0))
        ShadowMediaMetadataRetriever.addMetadata(File(audio, "week.m4a").path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")

        val tools = tools()
        val day = 86_400_000L
        runBlocking {
            val settings = tools.settingsRepository.settings.first()
            // Compress after 7 days, delete after 30: ages of 40 sit past both limits, 8 only past
            // compression, and 0 past neither.
            tools.settingsRepository.updateSettings(settings.copy(audioCompressAfterDays = 7, audioDeleteAfterDays = 30))
            // Each row gets a wav as well, so every session starts out with audio on disk.
            listOf("talk" to 40, "silent" to 40, "busy" to 40, "week" to 8, "fresh" to 0).forEach { (id, days) ->
                tools.sessionDao.insert(session(id, now - days * day))
                wav(id)
            }
            // talk has a spoken line and silent has none, which decides whether the session row
            // survives once its audio is deleted.
            tools.segmentDao.insert(line("talk", 0, "We agreed to meet the builders on Monday."))
            tools.segmentDao.insert(line("busy", 0, "This one is still being finished."))
        }
        // The busy recording is in the finishing queue.
        db { it.finishingJobDao().insert(FinishingJobEntity("busy", "QUEUED", null, 0, "", false, false, false, now, now)) }

        val job = Robolectric.buildService(AudioRetentionJob::class.java).create().get()
        // Built through the constructor with job id 41003 and empty extras; the remaining
        // arguments are null, zero or false.
        val atOnce = JobParameters(null, null, 41003, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // true means the work goes on asynchronously, so the end is awaited through the shadow's
        // isJobFinished.
        assertTrue(job.onStartJob(atOnce))
        waitFor("the retention run") { Shadow.extract<ShadowJobService>(job).isJobFinished }

        val left = audio.list()!!.toSet()
        // Past 30 days: the audio goes; a recording with nothing said goes with it; audio in use stays.
        assertFalse("talk.wav" in left)
        // talk's session row stays because it has a line, though its audio is gone.
        assertNotNull(runBlocking { tools.sessionDao.getSession("talk").first() })
        assertNull(runBlocking { tools.sessionDao.getSession("silent").first() })
        // busy.wav survives both deletion and compression; with .idx names left out, only
        // busy.wav, week.m4a and fresh.wav remain.
        assertTrue("busy.wav" in left)
        // Past 7 days the audio is compressed; a day-old recording is not touched.
        assertEquals(setOf("busy.wav", "week.m4a", "fresh.wav"), left.filter { !it.endsWith(".idx") }.toSet())
    }

    @Test
    fun aChangedRecordingReachesTheBackupPackInDownloads() {
        // Robolectric's resolver keeps no files: each pack handed to it is kept here when closed, and read back from here.
        val downloads = MediaStore.Downloads.getContentUri("external_primary")
        // Packs are written from the app's background threads and read by the polling test thread,
        // hence a concurrent map.
        val packs = ConcurrentHashMap<Uri, ByteArray>()
        // Covers item ids 1 to 50 under Downloads, so up to 50 items inserted there can be written
        // and read back.
        for (n in 1..50) {
            val uri = Uri.parse("$downloads/$n")
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) {
                object : ByteArrayOutputStream() {
                    /**
                     * The bytes are stored only on close, so a pack counts as present only once it
                     * is fully written.
                     */
                    override fun close() { packs[uri] = toByteArray() }
                }
            }
            // A URI that has never been written reads back as empty.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { (packs[uri] ?: ByteArray(0)).inputStream() }
        }
        val tools = tools()
        runBlocking {
            // The test only inserts the named session and its line; it then waits for a pack
            // containing it without starting any export itself.
            tools.sessionDao.insert(session("harbour", now, "Harbour walk"))
            tools.segmentDao.insert(line("harbour", 0, "The boats came in late tonight."))
        }

        var entries: Map<String, String> = emptyMap()
        waitFor("a pack with the recording") {
            // Parses every stored pack and keeps the last one with an entry ending " Harbour
            // walk.md"; orEmpty keeps the map empty, and the loop going, until one turns up.
            entries = packs.values.map(::entries).lastOrNull { names -> names.keys.any { it.endsWith(" Harbour walk.md") } }.orEmpty()
            entries.isNotEmpty()
        }
        // single also checks that the pack holds exactly one such entry.
        val markdown = entries.entries.single { it.key.endsWith(" Harbour walk.md") }.value
        assertTrue(markdown, markdown.startsWith("# Harbour walk\n") && markdown.endsWith("The boats came in late tonight.\n"))
        // The display names of every insert the shadow resolver has recorded.
        val pack = shadowOf(app.contentResolver).insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }
        // The pattern: "arecorder~", eight digits, "t", four digits, three capital letters,
        // ".zip".
        assertTrue(pack.toString(), pack.any { it.matches(Regex("arecorder~\\d{8}t\\d{4}[A-Z]{3}\\.zip")) })
    }

    @Test
    fun atStartTheBackfillReadsAnOlderMalayalamRecording() {
        // Kept in server so stop() shuts it down after the test.
        server = ToyReaderFiles.install(app)
        // The AI model is on the phone: the backfill makes the notes again over the readings.
        putAiModelInPlace(app)
        speechModel()
        db {
            it.transcriptionSessionDao().insert(session("ml", now - 86_400_000L))
            it.transcriptionSegmentDao().insert(line("ml", 0, "നന്ദി സുഹൃത്തേ"))
        }

        // Nothing starts the backfill but the launch itself.
        ActivityScenario.launch(MainActivity::class.java)

        // services = true passes the app's LlmProcessingService starts to the service controller;
        // without that, no readings would be made.
        waitFor("the readings", seconds = 60, services = true) { db { it.segmentReadingDao().readingsOf("ml") }.isNotEmpty() }
        // Exactly one reading is expected for the single line.
        assertEquals(listOf("thanks friend"), db { it.segmentReadingDao().readingsOf("ml") }.map { it.text })
    }

    @Test
    fun thePlaceOfARecordingIsTakenWhileRecordingShownAndRemoved() {
        speechModel()
        // Places are saved with recordings; the phone allows the microphone and location, and knows where it is.
        val tools = tools()
        runBlocking { tools.settingsRepository.run { updateSettings(settings.first().copy(savePlace = true)) } }
        // Without these grants there would be no recording and no location to read.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 37.4220
                longitude = -122.0841
                accuracy = 12f
                // Stamped with the current elapsed realtime, so the fix carries the present time
                // and not zero.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // The microphone hears a second of quiet, then a tone (words to the stand-in recognizer), then quiet.
        feedSpeech(1)

        home()
        compose.tapDescribed(app.getString(R.string.g_record))
        // Exact match, so only the tab whose whole label is this word is tapped.
        compose.tap(app.getString(R.string.g_tab_transcript), substring = false)
        compose.waitUntil(30_000) { compose.has("ma ma") }
        // The place is read and named while the recording runs.
        val id = runBlocking { tools.sessionDao.getAllSessions().first().single().session.id }
        // Polls until a place name is saved while the recording is still running; !! assumes the
        // row exists.
        waitFor("the place") { runBlocking { tools.sessionDao.getSession(id).first()!!.placeName } != null }
        val session = runBlocking { tools.sessionDao.getSession(id).first()!! }
        assertEquals("Mountain View", session.placeName)
        compose.tapDescribed(app.getString(R.string.g_stop))

        // Once saved, the recorder goes home; on the recording's page the place is shown, and removed on the user's word.
        // The row is titled by the recording's category, or else its mode (the record-as chip may show the same word).
        val title = session.categoryId?.let { category -> db { it.categoryDao().get(category)!!.name } }
            ?: app.getString(modeLabelRes(RecordingMode.valueOf(session.mode)))
        // A matching node must contain the title among more than one text, so a chip showing only
        // that word (one text) is not taken for the row.
        val row = SemanticsMatcher("the row of $title") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }.let { title in it && it.size > 1 }
        }
        compose.waitUntil(60_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row).onFirst().performClick()
        // Tapping the shown place name opens the place actions.
        compose.tap("Mountain View")
        compose.tap(app.getString(R.string.g_place_remove))
        // Exact match, so only the confirm button is tapped, not another label that contains the
        // same text.
        compose.tap(app.getString(R.string.g_place_remove_confirm), substring = false)
        // The place counts as removed once latitude is null in the stored row.
        waitFor("the place to go") { runBlocking { tools.sessionDao.getSession(id).first()!!.latitude } == null }
        compose.waitUntil(10_000) { !compose.has("Mountain View") }
    }

    @Test
    fun aNewerBuildIsOfferedDownloadedAndHandedToTheInstaller() {
        // Bytes follow the index modulo 256, so byte 256 is 0 again and any truncation or
        // reordering shows in the comparison.
        val apk = ByteArray(100_000) { it.toByte() }
        // Port 0 lets the system pick a free port, which is read back in the next statement.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app/") { exchange ->
                val body = if (exchange.requestURI.path == "/app/update.txt") "42 app/lansavio-42.apk\n".toByteArray() else apk
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // Points the app's source at the local server; the second argument is passed exactly as
        // shown.
        ModelSource.set(app, "http://127.0.0.1:${server!!.address.port}/", "${"a".repeat(64)} 10 llm/model.gguf")

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.tap(app.getString(R.string.g_update_direct))

        // Not allowed to install yet: the app opens the setting for it.
        waitFor("the install setting") { started().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } }
        // Named after the last segment of the path listed in update.txt.
        val file = File(File(app.cacheDir, "updates"), "lansavio-42.apk")
        assertArrayEquals(apk, file.readBytes())

        // Allowed there, back in the app: the downloaded package goes to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Going down to CREATED and back to RESUMED plays the return from the settings screen, so
        // the app checks the install permission again when it resumes.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the installer") {
            // A VIEW intent with the package-archive MIME type is the hand-off to the installer.
            started().any { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" }
        }
    }

    @Test
    fun theWakeJobFinishesAQueuedRecording() {
        putAiModelInPlace(app)
        db {
            it.transcriptionSessionDao().insert(session("office", now))
            listOf(
                "We met Anna today to plan the budget for the new office in Berlin.",
                "I have to call the bank on Friday about the loan for the office.",
                "Then we talked about the team trip in May and who will book the hotel.",
            ).forEachIndexed { n, text -> it.transcriptionSegmentDao().insert(line("office", n, text)) }
            // Queued with zero attempts, so the wake job has this one recording to finish.
            it.finishingJobDao().insert(FinishingJobEntity("office", "QUEUED", null, 0, "", false, false, false, now, now))
        }

        val job = Robolectric.buildService(FinishingWakeJob::class.java).create().get()
        // Id 41001 with empty extras; true means the work keeps running after onStartJob returns.
        assertTrue(job.onStartJob(JobParameters(null, null, 41001, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)))
        // services = true, since the notes and the name come from LlmProcessingService.
        waitFor("the wake job to end", seconds = 60, services = true) { Shadow.extract<ShadowJobService>(job).isJobFinished }

        // The recording got its notes and a name, and left the queue.
        db {
            // appSaid() is the failure message, so a missing name comes with the app's logs.
            assertNotNull(appSaid(), it.transcriptionSessionDao().getSession("office").first()!!.name)
            assertTrue(appSaid(), it.llmInsightDao().getInsightsBySession("office").first().isNotEmpty())
            // The job row is gone once the recording has left the queue.
            assertNull(it.finishingJobDao().get("office"))
        }
    }

    @Test
    fun theFirstStartTidiesOnce() {
        speechModel()
        val hour = 3_600_000L
        // An install from before Life Log: four starter categories, home on Voice note.
        val settings = tools().settingsRepository
        // Home starts on voice-note, so the move to life-log below can be seen.
        runBlocking { settings.setHomeCategoryId("voice-note") }
        db {
            // The ordinal n sets the order 0 to 3, and each row is dated 100 hours back, before
            // the startup passes run.
            listOf("voice-note", "meeting", "idea", "todo").forEachIndexed { n, id ->
                it.categoryDao().upsert(CategoryEntity(id, id, "SIMPLE_LISTENING", n, now - 100 * hour))
            }
            // Two recordings in which nothing was said: one from yesterday, one just made.
            it.transcriptionSessionDao().insert(session("quiet", now - 24 * hour))
            // A silent session from just now, which the pass should leave alone, unlike quiet from
            // 24 hours ago.
            it.transcriptionSessionDao().insert(session("just-now", now))
            // A question found as a to-do in a meeting, once as found and once as the user changed it.
            it.transcriptionSessionDao().insert(session("bank", now - 24 * hour))
            it.transcriptionSegmentDao().insert(line("bank", 0, "Should we call the bank about the loan?"))
            // found has its update time equal to its creation time; changed was updated one hour
            // later, which is how a user edit is told apart from an untouched find.
            listOf("found" to 0L, "changed" to hour).forEach { (id, later) ->
                it.todoDao().upsert(TodoEntity(id, "bank", "Should we call the bank about the loan?", "TASK", "OPEN", "CONFIRMED",
                    "COMMITMENT", null, false, null, null, null, "[\"bank-0\"]", now - 24 * hour, now - 24 * hour + later, null))
            }
        }

        home()
        val once = app.getSharedPreferences("startup_once", Context.MODE_PRIVATE)
        // Each pass writes its key to startup_once when done; the wait ends once all three are
        // true.
        waitFor("the one-time passes") { listOf("todo_gate_v1", "ideas_v1", "silent_recordings_v1").all { once.getBoolean(it, false) } }
        waitFor("home to move") { runBlocking { settings.settings.first().homeCategoryId } == "life-log" }

        db {
            // Life Log joins the starters, in its own mode; home moved to it.
            assertEquals(listOf("life-log", "voice-note", "meeting", "idea", "todo"), it.categoryDao().observeAll().first().map { c -> c.id })
            assertEquals(app.getString(R.string.g_category_life_log), it.categoryDao().get("life-log")!!.name)
            assertEquals("REAL_TIME_TRANSLATION", it.categoryDao().get("life-log")!!.mode)
            // The old silent recording is gone; the one just made stays.
            assertNull(it.transcriptionSessionDao().getSession("quiet").first())
            assertNotNull(it.transcriptionSessionDao().getSession("just-now").first())
            // A question is no to-do: the found one is dismissed, the one the user changed stays.
            assertEquals("DISMISSED", it.todoDao().get("found")!!.status)
            assertEquals("OPEN", it.todoDao().get("changed")!!.status)
        }
        // Each pass is marked done, so the next start does not repeat it.
        assertEquals(mapOf("life_log_starter" to true, "home_life_log" to true), app.getSharedPreferences("arecorder_migrations", Context.MODE_PRIVATE).all)
    }

    /**
     * nextStartedActivity removes each intent it returns, so what has been seen is kept here for
     * later polls.
     */
    private val startedSoFar = mutableListOf<Intent>()

    private fun started(): List<Intent> {
        // Drains every activity start queued since the last call.
        while (true) startedSoFar += shadowOf(app).nextStartedActivity ?: break
        return startedSoFar
    }

    /**
     * Every entry is read in full as UTF-8 text and keyed by its name; a repeated name keeps its
     * last content.
     */
    private fun entries(zip: ByteArray): Map<String, String> = buildMap {
        ZipInputStream(zip.inputStream()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                put(entry.name, zin.readBytes().toString(Charsets.UTF_8))
            }
        }
    }
}
