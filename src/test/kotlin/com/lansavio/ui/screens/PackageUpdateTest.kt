/*
 * Serves an update list and APK bytes from a local HTTP server on a free port. After ModelSource
 * points at that server, lookForPackageUpdate offers only a newer build, and downloadPackage
 * fetches it with progress. The @After step clears ModelSource and stops the server, so the next
 * test starts with no server set.
 */
package com.lansavio.ui.screens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.config.ModelSource
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PackageUpdateTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Byte values wrap through 0 to 255, so a truncated or shifted download fails the array
     * comparison.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    /**
     * Port 0 lets the system choose a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app/") { exchange ->
            val body = if (exchange.requestURI.path == "/app/update.txt") "42 app/lansavio-42.apk\n".toByteArray() else apk
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"

    @After
    fun stop() {
        ModelSource.clear(context)
        server.stop(0)
    }

    @Test
    fun offersANewerBuildFromTheTestServerAndDownloadsIt() = runBlocking {
        // No test server set: nothing is asked and nothing offered.
        assertNull(lookForPackageUpdate(41))

        // Setting ModelSource to the test server is what makes the lookup ask that server.
        ModelSource.set(context, base, "${"a".repeat(64)} 10 llm/model.gguf")
        val offer = lookForPackageUpdate(41)
        assertEquals(PackageOffer(42, "${base}app/lansavio-42.apk"), offer)
        // Build 42 is offered only to an older build; at 42 itself, nothing is offered.
        assertNull(lookForPackageUpdate(42))

        val file = File(context.cacheDir, "update/" + offer!!.apkUrl.packageFileName())
        // Keeps only the last progress report, which must equal the full size twice.
        var last = 0L to 0L
        offer.apkUrl.downloadPackage(file) { received, size -> last = received to size }
        assertArrayEquals(apk, file.readBytes())
        assertEquals(apk.size.toLong() to apk.size.toLong(), last)
        // The local file name comes from the last path segment of the APK's URL.
        assertEquals("lansavio-42.apk", file.name)
    }
}
