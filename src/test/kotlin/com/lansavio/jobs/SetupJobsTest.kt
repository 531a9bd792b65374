/*
 * Drives the app's Settings screens end to end under Robolectric while a local HTTP server serves
 * the model files. Each test instance starts its own server on a free loopback port. @Before fills
 * [served] and points ModelSource at the server, with a manifest of the speech files' hashes and
 * sizes. @After stops the server and clears the source. The server answers the app's downloads
 * from [served], ends the next response early for a path in [cut], and records ranged requests in
 * [resumed]. Tests find and press nodes through the tap/waitFor/node/count helpers, then confirm
 * disk state through [files].
 */
package com.lansavio.jobs

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.config.LowEndModelConfig
import com.lansavio.data.config.DefaultModelConfig
import com.lansavio.data.config.ModelSource
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.AppLicenses
import com.lansavio.putSpeechModelInPlace
import com.lansavio.ui.MainActivity
import com.lansavio.ui.R
import com.lansavio.ui.screens.FirstRunTags
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Settings jobs through the running app: models, categories, licences and getting the AI model. */
@RunWith(AndroidJUnit4::class)
class SetupJobsTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario; the
     * rule is used only to query and wait on the composed nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads download state straight from storage, so a test can confirm on disk what the screen
     * shows.
     */
    private val files = ModelDownloadManager(context)

    /** A served file: its first bytes, then zeros up to its size. */
    private class Served(val head: ByteArray, val size: Long) {
        // Hashes the file exactly as the server sends it without allocating its full size: first
        // the head, then zeros fed in 1 MiB chunks. For a 4-byte head and a 10 MiB size, that is 4
        // bytes, nine full chunks, then one chunk of 1 MiB minus 4.
        fun sha256(): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(head)
            val zeros = ByteArray(1 shl 20)
            var left = size - head.size
            while (left > 0) {
                val n = minOf(left, zeros.size.toLong()).toInt()
                digest.update(zeros, 0, n)
                left -= n
            }
            // Lowercase hex, two digits per byte, the form written into the manifest lines.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Paths the server answers, keyed without the leading slash; any other path gets a 404.
     */
    private val served = mutableMapOf<String, Served>()
    /**
     * One-shot cut points: remove() takes the entry on the next GET of that path, so only that one
     * response ends early and a retry gets the rest.
     */
    private val cut = mutableMapOf<String, Long>()
    /**
     * Paths requested with a nonzero Range start. The server's handler thread adds to it and the
     * test thread reads it, hence the synchronized list.
     */
    private val resumed = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the system pick a free port, which serveModels reads back from server.address;
     * the server starts as soon as the test instance is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val file = served[path]
            // HEAD requests and unknown paths get headers only: a length of -1 tells HttpServer
            // there is no body.
            if (file == null || exchange.requestMethod == "HEAD") {
                exchange.sendResponseHeaders(if (file == null) 404 else 200, -1)
                exchange.close()
                return@createContext
            }
            // Only the form bytes=N- is parsed; without a Range header the body starts at 0. For
            // example, a retry sending bytes=30000000- is served from byte 30,000,000 on.
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toLong() ?: 0L
            if (from > 0) {
                resumed += path
                // For a file of size S resumed at N, this reads bytes N-(S-1)/S. The response goes
                // out with a 206 and a declared length of S-N.
                exchange.responseHeaders.add("Content-Range", "bytes $from-${file.size - 1}/${file.size}")
            }
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, file.size - from)
            // A cut file sends its first bytes and then drops the connection.
            val end = cut.remove(path) ?: file.size
            // Writing and closing are both wrapped, so a dropped client or a body that ends short
            // of its declared length does not throw out of the handler.
            runCatching {
                val out = exchange.responseBody
                // The head is written only when the start falls inside it, and then only from that
                // offset to the head's end.
                if (from < file.head.size) out.write(file.head, from.toInt(), file.head.size - from.toInt())
                val zeros = ByteArray(1 shl 16)
                // Zeros run from wherever the head stopped up to end. When a cut sets end below
                // the declared length, the client receives fewer bytes than the header promised.
                var at = maxOf(from, file.head.size.toLong())
                while (at < end) {
                    val n = minOf(end - at, zeros.size.toLong()).toInt()
                    out.write(zeros, 0, n)
                    at += n
                }
                out.flush()
            }
            runCatching { exchange.close() }
        }
        start()
    }

    private val compact = LowEndModelConfig.INSTANCE.llmFilename
    private val malayalam = SpeechModels.INDICCONFORMER_ML

    @Before
    fun serveModels() {
        // The compact model is served at its config's minimum size with a GGUF head, so a finished
        // download is exactly minBytes long, as the last test checks.
        served[ModelSource.llmPath(compact)] = Served("GGUF".toByteArray(), LowEndModelConfig.INSTANCE.llmSpec.minBytes)
        // Each Malayalam speech file gets a single-byte head and its spec's declared size; bytes!!
        // requires every such spec to declare a size.
        malayalam.files.forEach { served[ModelSource.speechPath(malayalam.id, it.spec.name)] = Served(byteArrayOf(8), it.spec.bytes!!) }
        // Only entries whose path starts with stt/ go in the manifest, one line per file giving
        // hash, size and path.
        val manifest = served.entries.filter { it.key.startsWith("stt/") }
            .joinToString("\n") { (path, file) -> "${file.sha256()} ${file.size} $path" }
        ModelSource.set(context, "http://127.0.0.1:${server.address.port}", manifest)
        // Parakeet v3 is placed on the phone before every test; in the storage check it is the
        // recording model that must stay.
        putSpeechModelInPlace(context, SpeechModels.PARAKEET_V3)
    }

    @After
    fun stop() {
        // Stops the server at once, with no delay, and clears the model source so the next test
        // starts with neither.
        server.stop(0)
        ModelSource.clear(context)
    }

    /**
     * The standard AI model is written as a sparse file of its full declared size with a GGUF
     * head, so Settings finds it without any download.
     */
    @Test
    fun advancedSettingsAndStorage_downloadSelectDeleteModelsWordsAndRemoveUnused() {
        // On the phone already: the standard AI model and the English speech model, neither in use.
        sparse(File(context.getExternalFilesDir(null), "models/${DefaultModelConfig.INSTANCE.llmFilename}"), "GGUF".toByteArray(), DefaultModelConfig.INSTANCE.llmSpec.bytes!!)
        putSpeechModelInPlace(context, SpeechModels.PARAKEET_V2_EN)
        val scenario = openSettings()
        tap(hasText(text(R.string.g_settings_advanced)) and hasClickAction())

        // The compact AI model comes from the server; the standard one, found on the phone by Settings, stays chosen.
        tap(hasContentDescription(text(R.string.g_settings_model_download_cd, text(R.string.g_settings_model_iq4))))
        // Model downloads get 60 s. The row has finished once its delete description has replaced
        // the download one.
        waitFor(hasContentDescription(text(R.string.g_settings_model_delete_cd, text(R.string.g_settings_model_iq4))), 60_000)
        assertTrue(files.isLlmModelDownloaded(compact))
        // Rows are matched by text plus selectability, so buttons with the same label do not
        // match.
        val standardRow = hasText(text(R.string.g_settings_model_q8)) and isSelectable()
        val compactRow = hasText(text(R.string.g_settings_model_iq4)) and isSelectable()
        waitFor(compactRow)
        node(standardRow).assertIsSelected()
        // The user picks the compact one, then deletes it: the standard one takes over the notes.
        tap(compactRow)
        // Polls the assertion, because selection updates after the tap; runCatching turns each
        // failure into false until the deadline.
        compose.waitUntil(10_000) { runCatching { node(compactRow).assertIsSelected() }.isSuccess }
        node(standardRow).assertIsNotSelected()
        tap(hasContentDescription(text(R.string.g_settings_model_delete_cd, text(R.string.g_settings_model_iq4))))
        // The second tap confirms the deletion dialog.
        tap(hasText(text(R.string.g_settings_model_delete)) and hasClickAction())
        waitFor(hasContentDescription(text(R.string.g_settings_model_download_cd, text(R.string.g_settings_model_iq4))))
        assertFalse(files.isLlmModelDownloaded(compact))
        // Deleting the chosen model moves the choice back to the standard one; that can land after
        // the row changes, hence the wait.
        compose.waitUntil(10_000) { runCatching { node(standardRow).assertIsSelected() }.isSuccess }

        // The Malayalam speech model: downloaded, checked against the manifest, then deleted.
        val ml = text(R.string.g_speech_ml)
        tap(hasContentDescription(text(R.string.g_settings_model_download_cd, ml)))
        waitFor(hasContentDescription(text(R.string.g_settings_model_delete_cd, ml)), 60_000)
        assertTrue(files.isSttModelDownloaded(malayalam.id))
        tap(hasContentDescription(text(R.string.g_settings_model_delete_cd, ml)))
        tap(hasText(text(R.string.g_settings_model_delete)) and hasClickAction())
        waitFor(hasContentDescription(text(R.string.g_settings_model_download_cd, ml)))
        assertFalse(files.isSttModelDownloaded(malayalam.id))

        // Custom words.
        tap(hasText(text(R.string.g_speech_words)) and hasClickAction())
        waitFor(hasSetTextAction())
        // Two words on separate lines, so the saved count below reads as the plural form for 2.
        node(hasSetTextAction()).performTextInput("Kochi\nLansavio")
        tap(hasText(text(R.string.g_speech_words_save)) and hasClickAction())
        waitFor(hasText(context.resources.getQuantityString(R.plurals.g_speech_words_count, 2, 2)))

        // Storage: the unused English model goes in one press; the recording model stays.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The back press leaves Advanced settings for the Settings list, where Storage is.
        tap(hasText(text(R.string.g_storage_title)) and hasClickAction())
        waitFor(hasText(text(R.string.g_storage_unused)) and hasClickAction())
        // The recording model is never offered for removal.
        assertEquals(0, count(hasContentDescription(text(R.string.g_storage_remove_cd, text(R.string.g_speech_v3)))))
        // Parakeet v2 was placed at the start and never used, so it is the one entry of the two
        // offered for removal.
        assertEquals(1, count(hasContentDescription(text(R.string.g_storage_remove_cd, text(R.string.g_speech_v2)))))
        tap(hasText(text(R.string.g_storage_unused)) and hasClickAction())
        tap(hasText(text(R.string.g_storage_remove)) and hasClickAction())
        // Removal runs in the background, so the wait is on disk state rather than on the screen.
        compose.waitUntil(10_000) { !files.isSttModelDownloaded(SpeechModels.PARAKEET_V2_EN.id) }
        assertTrue(files.isSttModelDownloaded(SpeechModels.PARAKEET_V3.id))
    }

    @Test
    fun categories_addEditDelete() {
        openSettings()
        tap(hasText(text(R.string.g_settings_categories)) and hasClickAction())
        tap(hasText(text(R.string.g_cat_add)) and hasClickAction())
        tap(hasText(text(R.string.g_mode_meeting)) and isSelectable())
        // The input has a leading space, yet the row below must read exactly Standups, so the name
        // is trimmed on the way in.
        node(hasSetTextAction()).performTextInput(" Standups")
        tap(hasText(text(R.string.g_cat_create)) and hasClickAction())
        waitFor(hasText("Standups") and hasText(text(R.string.g_mode_meeting_desc)) and hasClickAction())
        // A second type of the same name, in another case, is refused.
        tap(hasText(text(R.string.g_cat_add)) and hasClickAction())
        // Lower case and a trailing space still collide with Standups, so the create button stays
        // disabled.
        node(hasSetTextAction()).performTextInput("standups ")
        waitFor(hasText(text(R.string.g_cat_name_taken)))
        node(hasText(text(R.string.g_cat_create)) and hasClickAction()).assertIsNotEnabled()
        tap(hasText(text(R.string.g_cancel)) and hasClickAction())

        tap(hasText("Standups") and hasClickAction())
        waitFor(hasSetTextAction())
        // performTextReplacement swaps the whole field, whereas performTextInput adds to it.
        node(hasSetTextAction()).performTextReplacement("Daily standups")
        tap(hasText(text(R.string.g_cat_save)) and hasClickAction())
        waitFor(hasText("Daily standups") and hasClickAction())
        // The old name must be gone as a clickable row, not merely joined by the new one.
        assertEquals(0, count(hasText("Standups") and hasClickAction()))

        tap(hasText("Daily standups") and hasClickAction())
        tap(hasText(text(R.string.g_cat_delete)) and hasClickAction())
        tap(hasText(text(R.string.g_cat_delete_confirm)) and hasClickAction())
        compose.waitUntil(10_000) { count(hasText("Daily standups")) == 0 }
    }

    @Test
    fun licences_openAnEntryAndItsLicence() {
        openSettings()
        tap(hasText(text(R.string.g_settings_licences)) and hasClickAction())
        // Uses whichever entry AppLicenses.ALL lists first.
        val entry = AppLicenses.ALL.first()
        tap(hasText(entry.componentName) and hasClickAction())
        waitFor(hasText(entry.shortNotice))
        tap(hasText(entry.primaryUrl) and hasClickAction())
        // Drains every activity start Robolectric recorded, stopping at null, so the link's intent
        // is found whatever else was started.
        val opened = generateSequence { shadowOf(context).nextStartedActivity }.toList()
        assertTrue(opened.toString(), opened.any { it.action == Intent.ACTION_VIEW && it.dataString == entry.primaryUrl })
    }

    @Test
    fun getTheAiModel_skipThenDownloadCutRetryResumesAndReturns() {
        // A phone under 6 GB is recommended the compact model.
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        // 4 shl 30 sets 4 GiB of total memory, below the 6 GB mark named above.
        openSettings()
        val getModel = hasText(text(R.string.g_settings_ai_get_model)) and hasClickAction()
        tap(getModel)
        // Not now returns to Settings, where the get-model entry is offered again.
        tap(hasText(text(R.string.g_onb_not_now)) and hasClickAction())
        waitFor(getModel)

        // The connection drops part-way: the download fails, keeps its part and offers a retry,
        // which asks only for the rest.
        cut[ModelSource.llmPath(compact)] = 30_000_000
        // The cut set just above ends the first GET after 30,000,000 bytes.
        tap(getModel)
        tap(hasText(text(R.string.g_onb_download)) and hasClickAction())
        // A retry button is the sign of failure; the short download gets 20 s to fail.
        waitFor(hasText(text(R.string.g_onb_retry)) and hasClickAction(), 20_000)
        assertFalse(files.isLlmModelDownloaded(compact))
        // The partial file is kept, and that is what lets the retry ask for only the rest.
        assertTrue(files.llmPartialBytes(compact) > 0)
        tap(hasText(text(R.string.g_onb_retry)) and hasClickAction())
        // Once the model is in, the screen leaves for Settings by itself.
        compose.waitUntil(60_000) { files.isLlmModelDownloaded(compact) && count(hasText(text(R.string.g_onb_retry))) == 0 }
        // Advanced settings being clickable again shows the screen went back to Settings.
        waitFor(hasText(text(R.string.g_settings_advanced)) and hasClickAction())
        // Exactly one ranged request, the retry, since the first GET started at 0.
        assertEquals(listOf(ModelSource.llmPath(compact)), resumed.toList())
        // The finished file has the served size, so the resumed part joined the kept part with no
        // gap or overlap.
        assertEquals(LowEndModelConfig.INSTANCE.llmSpec.minBytes, File(files.getLlmModelPath(compact)!!).length())
    }

    /** From the launcher past the ready page to home, then Settings. */
    private fun openSettings(): ActivityScenario<MainActivity> {
        // The QUIET-tagged node is tapped first to get past the ready page, then the settings
        // button on home.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        tap(hasTestTag(FirstRunTags.QUIET))
        tap(hasContentDescription(text(R.string.g_settings)) and hasClickAction())
        return scenario
    }

    /**
     * Writes the head, then extends the file with setLength, so a file of a model's full declared
     * size is made without writing all its bytes; parent folders are made first.
     */
    private fun sparse(file: File, head: ByteArray, size: Long) {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use {
            it.write(head)
            it.setLength(size)
        }
    }

    /**
     * Formats args into the string, since the content descriptions take a model's name.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size

    /**
     * Takes the first match only, so several matching nodes do not fail the lookup.
     */
    private fun node(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).onFirst()

    /**
     * Waits 10 s by default; model downloads pass a longer time.
     */
    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 10_000) = compose.waitUntil(ms) { count(matcher) > 0 }

    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        // The scroll is tried and any failure ignored, because a node outside a scrollable list
        // cannot be scrolled to. waitForIdle lets the click's effects settle before the next step.
        node(matcher).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
}
