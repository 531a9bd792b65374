package com.lansavio.feature.stt.datasource

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.lansavio.data.monitor.SystemProperty
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

// ONNX Runtime's options for the speech models, kept in a file under the app's files.
@Singleton
class SpeechSessionOptions(
    private val dir: File,
    private val debuggable: Boolean,
    private val read: (String) -> String?,
    private val warn: (String) -> Unit,
) {
    /**
     * The primary constructor takes the directory, build flag, property reader and warning sink as
     * values; this one fills them from the app.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        dir = File(context.filesDir, DIR),
        debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
        read = SystemProperty::read,
        warn = { message -> Log.w(TAG, message) },
    )

    // The options file, named in the provider string handed to the model load.
    val file = File(dir, FILE_NAME)

    // Writes the options file unless its path is refused or it already holds our content.
    fun install() {
        // A refused path is never written; the reason is reported when a model asks for its
        // provider.
        if (refusedPath() != null) return

        // A failed write only warns here; each load checks the file again and picks its own
        // fallback.
        if (!intact() && !write()) warn("ORT options not written to ${file.path}; the speech models load with prepacking on")
    }

    // The provider to load a model with: "cpu:<options file>" when the file is in place, plain "cpu"
    // when the debug switch keeps prepacking on or the file can't be used for a small model.
    // A large model that can't get the file throws PrepackingStaysOnException instead.
    fun providerForLoad(large: Boolean = false): String {
        // The debug switch is checked before the path, so on debuggable builds it gives plain cpu
        // even for a large model, without throwing.
        if (debuggable && prepackOn()) return CPU
        refusedPath()?.let { reason ->
            return fallback(reason, large)
        }
        // Checked on every load, so a file removed or changed since install is written again.
        if (!intact() && !write()) return fallback("${file.path} can't be written", large)
        return "cpu:${file.absolutePath}"
    }

    // Small models load with prepacking on; large ones aren't loaded at all.
    private fun fallback(reason: String, large: Boolean): String {
        // A large model throws instead of falling back to plain cpu.
        if (large) {
            warn("Not loading a large speech model with ORT prepacking on: $reason")
            throw PrepackingStaysOnException("ORT prepacking can't be turned off ($reason); a large speech model isn't loaded with it on")
        }
        warn("Not turning ORT prepacking off: $reason")
        return CPU
    }

    private fun prepackOn(): Boolean {
        val text = read(PREPACK_PROPERTY)
        // An unreadable property counts as off.
        if (text == null) {
            warn("Ignoring $PREPACK_PROPERTY: the property can't be read")
            return false
        }
        val value = text.trim().lowercase(Locale.ROOT)
        return when (value) {
            "0", "off", "false", "" -> false
            "1", "on", "true" -> true
            else -> {
                // Any other value is warned about and counts as off.
                warn("Ignoring $PREPACK_PROPERTY=$value: not on or off")
                false
            }
        }
    }

    // A config path holding "cuda" is refused; the reason is returned, or null when the path is fine.
    private fun refusedPath(): String? = if (file.absolutePath.contains("cuda", ignoreCase = true)) {
        "the path of its config file holds \"cuda\" (${file.path})"
    } else {
        null
    }

    // Whether the file exists and holds exactly our content.
    private fun intact() = try {
        // The comparison is exact, so any edit to the file makes it count as not intact and it
        // gets rewritten.
        file.isFile && file.readText() == CONTENT
    } catch (_: IOException) {
        false
    }

    // Writes a temp file next to it and renames it over, so a crash mid-write leaves no torn file.
    private fun write(): Boolean = try {
        dir.mkdirs()
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val temp = File.createTempFile("$FILE_NAME", ".tmp", dir)
        try {
            temp.writeText(CONTENT)
            // Success needs the rename and a re-read matching CONTENT.
            temp.renameTo(file) && intact()
        } finally {
            // After a successful rename the temp name is gone; otherwise this removes the
            // leftover.
            temp.delete()
        }
    } catch (_: IOException) {
        // Any failure reports false, and the caller warns or falls back.
        false
    } catch (_: SecurityException) {
        false
    }

    companion object {
        private const val TAG = "SpeechSessionOptions"

        const val CPU = "cpu"

        // Debug-only switch, read on debuggable builds: on keeps ORT's prepacking on and loads with plain cpu.
        const val PREPACK_PROPERTY = "debug.lansavio.ort.prepack"

        const val DIR = "ort"

        const val FILE_NAME = "prepack-off.conf"

        // The whole file: prepacking and the memory pattern off, debug output on.
        const val CONTENT = "# Lansavio: ONNX Runtime's options for the speech models, prepacking off\nSessionConfig.session.disable_prepacking=1\nEnableMemPattern=0\nDEBUG=1\n"
    }
}
