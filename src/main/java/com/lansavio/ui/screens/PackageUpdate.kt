package com.lansavio.ui.screens

import com.lansavio.data.config.ModelSource
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// The update is offered by the test server that ModelSource holds, at [UPDATE_PATH]: one line
// "<versionCode> <apk>", the APK given as a path on that server or as a full address. Without a
// server nothing is offered.

private const val UPDATE_PATH = "app/update.txt"
private const val TIMEOUT_MS = 15_000

/** The build on offer when it is newer than [versionCode]; null without one or on any failure. */
suspend fun lookForPackageUpdate(versionCode: Int): PackageOffer? {
    val base = ModelSource.server?.base ?: return null
    return withContext(Dispatchers.IO) {
        try {
            val line = open(base + UPDATE_PATH).run {
                try {
                    if (responseCode != HttpURLConnection.HTTP_OK) null
                    else inputStream.bufferedReader().use { it.readText() }.trim()
                } finally {
                    disconnect()
                }
            } ?: return@withContext null
            val fields = line.lineSequence().first().trim().split(Regex("\\s+"))
            val offered = fields.getOrNull(0)?.toIntOrNull() ?: return@withContext null
            val apk = fields.getOrNull(1) ?: return@withContext null
            val url = if (apk.startsWith("http://") || apk.startsWith("https://")) apk else base + apk.removePrefix("/")
            PackageOffer(offered, url).takeIf { offered > versionCode }
        } catch (e: IOException) {
            null
        }
    }
}

/** Downloads this address into [file], telling [onProgress] the bytes received and the size (-1 unknown). */
suspend fun String.downloadPackage(file: File, onProgress: (received: Long, size: Long) -> Unit) {
    withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        val connection = open(this@downloadPackage)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            val size = connection.contentLengthLong
            var received = 0L
            var told = -1L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        received += read
                        // Told once per percent, or once per megabyte while the size is unknown.
                        val step = if (size > 0) received * 100 / size else received / (1024 * 1024)
                        if (step != told) {
                            told = step
                            onProgress(received, size)
                        }
                    }
                }
            }
            if (size > 0 && received != size) throw IOException("Got $received of $size bytes")
        } finally {
            connection.disconnect()
        }
    }
}

/** The file name the APK is saved under: the address's last path segment. */
fun String.packageFileName(): String =
    substringBefore('?').substringBefore('#').substringAfterLast('/')
        .filter { it.isLetterOrDigit() || it in "._-" }
        .ifEmpty { "update.apk" }

/** "12.3 of 45.6 MB (27 %)", or "12.3 MB" when the size is unknown. */
fun packageProgressLine(received: Long, size: Long): String {
    val mb = { bytes: Long -> "%.1f".format(Locale.getDefault(), bytes / (1024.0 * 1024.0)) }
    return if (size > 0) "${mb(received)} of ${mb(size)} MB (${received * 100 / size} %)" else "${mb(received)} MB"
}

private fun open(address: String): HttpURLConnection =
    (URL(address).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
    }
