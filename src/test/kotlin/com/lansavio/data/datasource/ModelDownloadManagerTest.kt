/*
 * Serves generated model bytes from a local HttpServer and drives ModelDownloadManager through
 * four cases: a full download, a hash mismatch, an AI model of another length and a resumed
 * transfer. Before each test, a manifest of sha256, size and path lines points ModelSource at the
 * server. After each test, the server stops, the source is cleared and the model files are
 * deleted. Tests change what the server sends through served and cutAfter, and read what it was
 * asked for from requests.
 */
package com.lansavio.data.datasource

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.config.ModelSource
import com.lansavio.data.config.ReaderModels
import com.lansavio.domain.firstrun.FilesCheck
import com.lansavio.domain.model.DownloadException
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec
import com.lansavio.domain.modelfile.ModelFileState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The reader model fetched from a server on 127.0.0.1 that the test server file points at. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ModelDownloadManagerTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val model = ReaderModelId.INT8

    // Path on the server -> bytes; ONNX files start with an IR-version tag, the rest are random.
    private val content = ReaderModels.INT8.files.associate { file ->
        val bytes = Random(file.spec.name.hashCode()).nextBytes(3_000)
        // Each file's bytes are seeded by its name, so they repeat across runs, and .onnx files
        // get 0x08 as their first byte.
        if (file.spec.name.endsWith(".onnx")) bytes[0] = 0x08
        ModelSource.readerPath(model, file.spec.name) to bytes
    }
    /**
     * Tests swap bytes in this copy, while content and the manifest keep the expected bytes.
     */
    private val served = content.toMutableMap()
    /**
     * Holds, by path, the number of bytes to send before dropping the connection. The entry is
     * removed on first use, so the next request gets the whole file.
     */
    private val cutAfter = mutableMapOf<String, Int>()
    /**
     * Written from the server's thread and read from the test's.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val range = exchange.requestHeaders.getFirst("Range")
            requests += "$path ${range ?: ""}".trim()
            val bytes = served.getValue(path)
            // Only the open-ended form is parsed: "bytes=1000-" gives 1000, and no header gives 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (range != null) {
                exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            }
            // The announced length is the full remainder even when the file is cut, so the client
            // sees the body end early.
            exchange.sendResponseHeaders(if (range != null) 206 else 200, (bytes.size - from).toLong())
            // A cut file sends its first bytes and then drops the connection.
            val end = cutAfter.remove(path) ?: bytes.size
            // Writing and closing may fail once the client has gone, and such errors are dropped.
            runCatching {
                exchange.responseBody.write(bytes, from, end - from)
                exchange.responseBody.flush()
            }
            runCatching { exchange.close() }
        }
        start()
    }

    private val manager = ModelDownloadManager(context)
    private val dir get() = manager.readerModelDir(model)

    @Before
    fun pointAtServer() {
        val manifest = content.entries.joinToString("\n") { (path, bytes) -> "${sha256(bytes)} ${bytes.size} $path" }
        ModelSource.set(context, "http://127.0.0.1:${server.address.port}", manifest)
    }

    @After
    fun stop() {
        server.stop(0)
        ModelSource.clear(context)
        manager.deleteReaderModel(model)
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun download() = runBlocking { manager.downloadReaderModel(model).toList() }

    private fun failure() = assertThrows(DownloadException::class.java) { download() }

    /**
     * Files land in the model directory under their last path segment.
     */
    private fun placed(path: String) = File(dir, path.substringAfterLast('/'))

    @Test
    fun downloadsEveryFileIntoPlaceAndVerifiesIt() {
        val progress = download()

        content.forEach { (path, bytes) -> assertArrayEquals(path, bytes, placed(path).readBytes()) }
        assertEquals(ModelFileState.Intact, manager.checkReaderModel(model))
        assertTrue(manager.readerModelVerified(model))
        assertEquals(FilesCheck.PASSED, manager.verifyReaderModel(model))
        // The last progress event reports 100 percent and the sum of all file sizes.
        assertEquals(100, progress.last().percentage)
        assertEquals(content.values.sumOf { it.size.toLong() }, progress.last().totalBytes)

        // Files already intact are not fetched again.
        val fetched = requests.size
        assertEquals(100, download().last().percentage)
        assertEquals(fetched, requests.size)
    }

    @Test
    fun refusesAFileWhoseSha256DoesNotMatch() {
        // Same size as the manifest says, other bytes.
        val path = ModelSource.readerPath(model, ReaderModels.CONFIG)
        served[path] = content.getValue(path).reversedArray()

        val error = failure()

        // A mismatch is reported as OTHER, not as a connection failure.
        assertEquals(DownloadFailure.OTHER, error.failure)
        assertFalse(placed(path).exists())
        // The bad part is dropped so the next run starts it from zero.
        assertFalse(File(dir, "${ReaderModels.CONFIG}.partial").exists())
        assertFalse(manager.readerModelVerified(model))

        // With the right bytes served, the next run takes the file from its first byte.
        served[path] = content.getValue(path)
        download()
        // An entry without a Range part shows a request from byte zero.
        assertTrue(path in requests)
        assertArrayEquals(content.getValue(path), placed(path).readBytes())
        assertTrue(manager.readerModelVerified(model))
    }

    @Test
    fun aPinnedAiModelReplacesAnOlderFileOfAnotherLength() {
        val bytes = Random(7).nextBytes(3_000)
        served["llm/pinned.gguf"] = bytes
        // An older model over 100 MB sits under the same name.
        val placed = File(context.getExternalFilesDir(null), "models/pinned.gguf")
        placed.parentFile!!.mkdirs()
        // setLength makes a file of 100,000,001 bytes without writing them, against the 3,000 the
        // spec pins.
        RandomAccessFile(placed, "rw").use { it.setLength(100_000_001L) }

        val spec = ModelFileSpec("pinned.gguf", ModelFileFormat.Gguf, bytes = 3_000L)
        runBlocking { manager.downloadLlmModel("http://127.0.0.1:${server.address.port}/llm/pinned.gguf", "pinned.gguf", spec).toList() }

        // The file is deleted before the assertion, so a failure still leaves no model behind.
        val got = placed.readBytes().also { manager.deleteLlmModel("pinned.gguf") }
        assertArrayEquals(bytes, got)
    }

    @Test
    fun resumesAfterACutConnection() {
        val path = ModelSource.readerPath(model, "encoder_model.onnx.data")
        // The first request for this file sends 1,000 of its 3,000 bytes.
        cutAfter[path] = 1_000

        val error = failure()

        // The drop shows as NO_CONNECTION, and the received bytes stay in the .partial file rather
        // than the final one.
        assertEquals(DownloadFailure.NO_CONNECTION, error.failure)
        assertFalse(placed(path).exists())
        val partial = File(dir, "encoder_model.onnx.data.partial")
        assertEquals(1_000L, partial.length())

        download()

        // Only the missing bytes are asked for, and the joined file is the served one.
        assertTrue(requests.toString(), "$path bytes=1000-" in requests)
        assertArrayEquals(content.getValue(path), placed(path).readBytes())
        assertFalse(partial.exists())
        assertEquals(ModelFileState.Intact, manager.checkReaderModel(model))
        assertTrue(manager.readerModelVerified(model))
    }
}
