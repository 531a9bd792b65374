package com.lansavio.jobs

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.config.ModelSource
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.di.DatabaseModule
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.feedSpeech
import com.lansavio.putAiModelInPlace
import com.lansavio.putSpeechModelInPlace
import com.lansavio.quickkey.QuickKeyActivity
import com.lansavio.service.LlmProcessingService
import com.lansavio.service.RecordingService
import com.lansavio.ui.MainActivity
import com.lansavio.ui.R
import com.lansavio.ui.screens.FirstRunTags
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

/** Capturing a note through the running app: first-run download, recorder, quick key, finishing. */
@RunWith(AndroidJUnit4::class)
class CaptureJobsTest {
    // Effects resume on the main thread, as on a phone, not on the thread that ended their wait.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private var activity: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        ModelSource.clear(context)
        activity?.pause()?.stop()?.destroy()
    }

    @Test
    fun firstRunDownloadsTheSpeechModelsFromTheServerWithPauseAndRetryThenOpensHome() {
        // Every file of the speech and Malayalam models: pinned sizes, made of a head and zeros.
        val heads = SpeechModels.PARAKEET_V3.files.associate { file ->
            ModelSource.speechPath(SpeechModelId.PARAKEET_V3, file.spec.name) to
                ((if (file.spec.format == ModelFileFormat.Onnx) byteArrayOf(0x08) else ByteArray(0)) to file.spec.bytes!!)
        } + SpeechModels.INDICCONFORMER_ML.files.associate { file ->
            val head = if (file.spec.format == ModelFileFormat.Onnx) onnxHead(file.metadata, file.spec.bytes!!)
            else tokens(file.tokens!!, file.spec.bytes!!)
            ModelSource.speechPath(SpeechModelId.INDICCONFORMER_ML, file.spec.name) to (head to file.spec.bytes!!)
        }
        val encoder = ModelSource.speechPath(SpeechModelId.PARAKEET_V3, "encoder.int8.onnx")
        val encoderAsked = AtomicInteger()
        val flowing = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (head, size) = heads[exchange.requestURI.path.removePrefix("/")]
                    ?: return@createContext exchange.sendResponseHeaders(404, -1).also { exchange.close() }
                val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toLong() ?: 0L
                if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, size - from)
                // The encoder's first answer breaks off after 1 MB, its second stalls until the test lets it go on.
                val ask = if (exchange.requestURI.path.endsWith(encoder)) encoderAsked.incrementAndGet() else 0
                runCatching {
                    val write = { piece: ByteBuffer -> exchange.responseBody.write(piece.array(), 0, piece.limit()) }
                    if (ask == 1 || ask == 2) stream(head, from, from + MB, write)
                    if (ask == 2) flowing.await(60, TimeUnit.SECONDS)
                    if (ask != 1) stream(head, if (ask == 2) from + MB else from, size, write)
                }
                runCatching { exchange.close() }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        val manifest = heads.entries.joinToString("\n") { (path, file) -> "${sha256(file.first, file.second)} ${file.second} $path" }
        ModelSource.set(context, "http://127.0.0.1:${server.address.port}", manifest)
        // 40 GB free, on mobile data.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null)!!, 10_000_000, 10_000_000, 10_000_000)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        try {
            launch()
            waitFor(hasTestTag(FirstRunTags.MALAYALAM))
            // Malayalam is wanted unless switched off.
            shown(hasTestTag(FirstRunTags.MALAYALAM)).assertIsOn().performClick()
            shown(hasTestTag(FirstRunTags.MALAYALAM)).assertIsOff().performClick()
            shown(hasTestTag(FirstRunTags.MALAYALAM)).assertIsOn()
            // On mobile data the first page offers to wait for Wi-Fi; then the download waits and offers mobile data.
            tap(FirstRunTags.QUIET)
            tap(FirstRunTags.OUTLINE)
            // The first answer breaks off: "try now" starts again.
            waitFor(hasTestTag(FirstRunTags.QUIET).and(hasText(context.getString(R.string.g_fr_try_now))))
            tap(FirstRunTags.QUIET)
            // The second goes on: pause, then continue from the bytes on the phone.
            waitFor(hasTestTag(FirstRunTags.QUIET).and(hasText(context.getString(R.string.g_fr_pause))))
            tap(FirstRunTags.QUIET)
            waitFor(hasTestTag(FirstRunTags.QUIET).and(hasText(context.getString(R.string.g_fr_resume))))
            flowing.countDown()
            tap(FirstRunTags.QUIET)
            // Ready: both models are checked on the phone, and "look around" opens home.
            waitFor(hasTestTag(FirstRunTags.QUIET).and(hasText(context.getString(R.string.g_fr_ready_look))), 120_000)
            val models = ModelDownloadManager(context)
            assertEquals(ModelFileState.Intact, models.checkSttModel(SpeechModelId.PARAKEET_V3))
            assertEquals(ModelFileState.Intact, models.checkSttModel(SpeechModelId.INDICCONFORMER_ML))
            assertTrue(encoderAsked.get() >= 3)
            tap(FirstRunTags.QUIET)
            waitFor(hasText(context.getString(R.string.g_home_empty)))
        } finally {
            flowing.countDown()
            server.stop(0)
            ModelDownloadManager(context).run {
                deleteSttModel(SpeechModelId.PARAKEET_V3)
                deleteSttModel(SpeechModelId.INDICCONFORMER_ML)
            }
        }
    }

    @Test
    fun theRecorderTurnsHeardSpeechIntoLinesAndTheStoppedRecordingIsOnHome() {
        recordUntilTheFirstLine()
        waitFor(hasText("la la", substring = true), 30_000)
        compose.onNode(hasContentDescription(context.getString(R.string.g_stop))).performClick()
        waitFor(hasContentDescription(context.getString(R.string.g_record)), 30_000)
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        waitFor(hasText(context.getString(R.string.g_home_recordings)), 30_000)
        val lines = database { db ->
            val session = db.transcriptionSessionDao().getAllSessions().first().single().session
            db.transcriptionSegmentDao().getSegmentsBySession(session.id).first().map { it.text }
        }
        assertEquals(listOf("ma", "la"), lines.map { it.split(" ").distinct().single() })
    }

    @Test
    fun aLifeLogAtItsLengthLimitGoesOnInANewRecording() {
        recordUntilTheFirstLine()
        // A day and a half on, the life log is at its limit: a new recording takes over with an empty transcript
        // and hears what follows.
        ShadowSystemClock.advanceBy(Duration.ofHours(37))
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("ma ma", substring = true)).fetchSemanticsNodes().isEmpty() }
        feedSpeech()
        waitFor(hasText("ma ma", substring = true), 30_000)
        compose.onNode(hasContentDescription(context.getString(R.string.g_stop))).performClick()
        waitFor(hasContentDescription(context.getString(R.string.g_record)), 30_000)
        val lines = database { db ->
            db.transcriptionSessionDao().getAllSessions().first().map { db.transcriptionSegmentDao().getSegmentsBySession(it.session.id).first().size }
        }
        assertEquals(2, lines.count { it > 0 })
    }

    @Test
    fun aQuickKeyPressStartsARecordingAndASecondPressStopsIt() {
        // The key's action opens the quick-key activity.
        assertEquals(
            QuickKeyActivity::class.java.name,
            context.packageManager.resolveActivity(Intent(QuickKeyActivity.ACTION_QUICK_KEY).setPackage(context.packageName), 0)!!.activityInfo.name,
        )
        home()
        feedSpeech()
        press()
        waitFor(hasContentDescription(context.getString(R.string.g_stop)), 30_000)
        shown(hasText(context.getString(R.string.g_tab_transcript))).performClick()
        waitFor(hasText("ma ma", substring = true), 30_000)
        // Presses within a second count as one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        press()
        // The second press asks the recording service to stop the recorder.
        var stop: Intent? = null
        compose.waitUntil(10_000) {
            stop = generateSequence { shadowOf(context).nextStartedService }.firstOrNull { it.action == RecordingService.ACTION_REQUEST_STOP }
            stop != null
        }
        Robolectric.buildService(RecordingService::class.java, stop).create().startCommand(0, 1)
        waitFor(hasContentDescription(context.getString(R.string.g_record)), 30_000)
        val segments = database { db ->
            val session = db.transcriptionSessionDao().getAllSessions().first().single().session
            db.transcriptionSegmentDao().getSegmentsBySession(session.id).first()
        }
        assertTrue(segments.isNotEmpty())
    }

    @Test
    fun afterAStopTheAppFinishesTheRecordingWithNotesATitleAMapPlaceAndANotesReadyNotification() {
        putAiModelInPlace(context)
        home()
        // Four stretches of speech: enough words for notes.
        val heard = feedSpeech(4)
        shown(hasContentDescription(context.getString(R.string.g_record))).performClick()
        waitFor(hasContentDescription(context.getString(R.string.g_stop)), 30_000)
        compose.waitUntil(30_000) { heard() }
        shown(hasContentDescription(context.getString(R.string.g_stop))).performClick()
        waitFor(hasContentDescription(context.getString(R.string.g_record)), 30_000)
        val id = database { it.transcriptionSessionDao().getAllSessions().first().single().session.id }
        // The stop hands the recording to the finishing queue, which works once its processing service is in the
        // foreground: Android runs that service when the app starts it, and the main thread goes on running.
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        var ready: Notification? = null
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            ready = notifications.activeNotifications.firstOrNull { it.tag == id && it.notification.channelId == "notes_ready" }?.notification
            ready != null
        }
        assertEquals(context.getString(R.string.g_notif_notes_ready), ready!!.extras.getString(Notification.EXTRA_TITLE))
        val name = database { db ->
            // The lines are joined into sentences; the notes, a name and a place on the mind map are written.
            val words = db.transcriptionSegmentDao().getSegmentsBySession(id).first().flatMap { it.text.split(" ") }
            assertTrue(words.size >= 20)
            assertEquals(setOf("ma", "la"), words.toSet())
            assertTrue(db.llmInsightDao().getInsightsBySession(id).first().isNotEmpty())
            assertNotNull(db.transcriptionSessionDao().getSession(id).first()!!.name)
            assertTrue(db.mindMapDao().observeSessionTopics(id).first().isNotEmpty())
            assertNull(db.finishingJobDao().get(id))
            db.transcriptionSessionDao().getSession(id).first()!!.name!!
        }
        // A tap on it opens the app as its launcher does (the running one gets the intent) on the recording's page.
        ready!!.contentIntent.send()
        val tapped = generateSequence { shadowOf(context).nextStartedActivity }.last()
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(tapped, 0)!!.activityInfo.name)
        activity!!.newIntent(tapped)
        waitFor(hasContentDescription(context.getString(R.string.g_details_more)))
        waitFor(hasText(name))
    }

    // --- the phone and the user ---

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A set-up phone: the speech model in place, the microphone allowed, the first run looked past. */
    private fun home() {
        putSpeechModelInPlace(context)
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        waitFor(hasTestTag(FirstRunTags.QUIET))
        tap(FirstRunTags.QUIET)
        waitFor(hasContentDescription(context.getString(R.string.g_record)))
    }


    /** From home, a recording of fed speech, with its transcript shown once the first stretch is a line. */
    private fun recordUntilTheFirstLine() {
        home()
        feedSpeech()
        shown(hasContentDescription(context.getString(R.string.g_record))).performClick()
        // The recorder opens and starts (as a life log, on its translation); the voiced stretches come back as lines.
        waitFor(hasContentDescription(context.getString(R.string.g_stop)), 30_000)
        shown(hasText(context.getString(R.string.g_tab_transcript))).performClick()
        waitFor(hasText("ma ma", substring = true), 30_000)
    }

    private var processing: ServiceController<LlmProcessingService>? = null

    /** Runs the processing service each time the app starts it, as Android does. */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return
            if (intent.component?.className != LlmProcessingService::class.java.name) continue
            val service = processing ?: Robolectric.buildService(LlmProcessingService::class.java, intent).create()
            processing = service
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private var startId = 0

    /** One press of the quick key: the system opens the key's activity, which hands the press to the app. */
    private fun press() {
        Robolectric.buildActivity(QuickKeyActivity::class.java, Intent(QuickKeyActivity.ACTION_QUICK_KEY)).setup()
        val next = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        activity!!.newIntent(next)
    }

    /** Taps the node once the screen takes taps (a screen that changed by itself holds them for 700 ms). */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        Thread.sleep(800)
        shown(hasTestTag(tag)).performClick()
    }

    /** The node that is laid out on screen (a page may compose several arrangements and place one). */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).let { nodes ->
        nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.size.width > 0 }.coerceAtLeast(0)]
    }

    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 15_000) =
        compose.waitUntil(ms) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun <T> database(block: suspend (AppDatabase) -> T): T {
        val db = DatabaseModule.provideAppDatabase(context)
        return try {
            runBlocking { block(db) }
        } finally {
            db.close()
        }
    }

    private companion object {
        const val MB = 1_000_000L

        /** Writes [head] and then zeros, from [from] up to [to], in 1 MB pieces. */
        fun stream(head: ByteArray, from: Long, to: Long, write: (ByteBuffer) -> Unit) {
            val piece = ByteBuffer.allocate(MB.toInt())
            var at = from
            while (at < to) {
                val n = minOf(MB, to - at).toInt()
                piece.clear()
                java.util.Arrays.fill(piece.array(), 0)
                if (at < head.size) System.arraycopy(head, at.toInt(), piece.array(), 0, minOf(n, head.size - at.toInt()))
                piece.limit(n)
                write(piece)
                at += n
            }
        }

        fun sha256(head: ByteArray, size: Long): String {
            val digest = MessageDigest.getInstance("SHA-256")
            stream(head, 0, size) { digest.update(it) }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** An ONNX model: its IR version, the metadata, and one field that fills it to [size]. */
        fun onnxHead(metadata: Map<String, String>, size: Long): ByteArray {
            fun varint(v: Long): ByteArray {
                val out = mutableListOf<Byte>()
                var x = v
                while (x >= 0x80) { out += ((x and 0x7f) or 0x80).toByte(); x = x ushr 7 }
                out += x.toByte()
                return out.toByteArray()
            }
            fun field(tag: Int, bytes: ByteArray) = byteArrayOf(tag.toByte()) + varint(bytes.size.toLong()) + bytes
            var head = byteArrayOf(0x08, 0x08)
            metadata.forEach { (key, value) -> head += field(0x72, field(0x0a, key.toByteArray()) + field(0x12, value.toByteArray())) }
            // Field 7 (the graph), length-delimited, with a 4-byte length.
            val rest = size - head.size - 5
            return head + byteArrayOf(0x3a) + varint(rest).also { check(it.size == 4) }
        }

        /** A sherpa tokens file: the blank and [count] - 1 more, padded with spaces to [size]. */
        fun tokens(count: Int, size: Long): ByteArray {
            val lines = "<blk> 0\n" + (1 until count).joinToString("") { "x$it $it\n" }
            return (lines.dropLast(1) + " ".repeat((size - lines.length).toInt()) + "\n").toByteArray()
        }
    }
}
