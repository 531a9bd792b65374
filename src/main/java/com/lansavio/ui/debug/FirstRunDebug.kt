package com.lansavio.ui.debug

import android.content.Context
import com.lansavio.data.config.ModelSource
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.firstrun.FirstRunPrefs
import com.lansavio.data.firstrun.FirstRunStore
import com.lansavio.domain.firstrun.FirstRunStage
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.SpeechModelId
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The first-run debug actions: reset, stage, source, notes-ready delay and the settings dump. */
object FirstRunDebug {
    private const val MAX_NOTES_READY_SECONDS = 600

    /** Clears every stored first-run value and returns the line to log. */
    fun reset(context: Context): String {
        context.getSharedPreferences(FirstRunPrefs.FILE, Context.MODE_PRIVATE).edit().clear().commit()
        return "First run reset: ${FirstRunPrefs.FILE} cleared, the next start begins at ${FirstRunStage.GET_READY}"
    }

    /** Stores [name] as the first-run stage; null, and nothing stored, for a missing or unknown stage. */
    fun setStage(context: Context, name: String?): FirstRunStage? {
        val stage = FirstRunStage.entries.firstOrNull { it.name == name?.trim()?.uppercase() } ?: return null
        val store = FirstRunStore(context)
        store.write(store.read { 0L }.copy(stage = stage, stageAtMs = System.currentTimeMillis()))
        return stage
    }

    /** [seconds] when it is 0 to 600, else null. */
    fun notesReadyAfterSeconds(seconds: Int): Int? = seconds.takeIf { it in 0..MAX_NOTES_READY_SECONDS }

    /**
     * Without [url], reports the model source in use. With it, fetches the manifest at [url] and
     * makes its folder the test server; a fetch or a manifest that fails leaves the source as it was.
     */
    fun setSource(context: Context, url: String?): String {
        ModelSource.install(context)
        if (url.isNullOrBlank()) return sourceLine()
        return try {
            val connection = URL(url.trim()).openConnection() as HttpURLConnection
            val manifest = try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return "Model source not set: HTTP ${connection.responseCode} from $url"
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            ModelSource.set(context, url.trim().substringBeforeLast('/') + "/", manifest)
            sourceLine()
        } catch (error: IOException) {
            "Model source not set: ${error.javaClass.simpleName} for $url"
        } catch (error: IllegalArgumentException) {
            "Model source not set: ${error.message}"
        }
    }

    private fun sourceLine(): String = ModelSource.server
        ?.let { "Model source: ${it.base}, ${it.files.size} files" }
        ?: "Model source: the pinned download locations"

    /** What the first run would see: its stored state, the model source, the settings and the models on the phone. */
    fun dump(context: Context, settings: AppSettings, downloads: ModelDownloadManager): List<String> {
        ModelSource.install(context)
        val stored = FirstRunStore(context).read { 0L }
        return listOf(
            "stage=${stored.stage} stageAtMs=${stored.stageAtMs} lookedAround=${stored.lookedAround}",
            "malayalamWanted=${stored.malayalamWanted} consentAtMs=${stored.consentAtMs} " +
                "mobileOkForSetup=${stored.mobileOkForSetup} mobileOkParts=${stored.mobileOkParts}",
            "userPaused=${stored.userPaused} firstRecordingSaved=${stored.firstRecordingSaved} " +
                "aiDownloadStarted=${stored.aiDownloadStarted} plan=${stored.plan?.items?.joinToString { "${it.part}:${it.status}" }}",
            sourceLine(),
            "llmEnabled=${settings.llmEnabled} llmModelVariant=${settings.llmModelVariant} " +
                "homeCategoryId=${settings.homeCategoryId} homeLanguage=${settings.homeLanguage}",
            "notesLanguage=${settings.notesLanguage} transcribeAfterStop=${settings.transcribeAfterStop?.id}",
            "llm downloaded=${downloads.isLlmModelDownloaded()}",
        ) + SpeechModelId.entries.map { "speech ${it.id} downloaded=${downloads.isSttModelDownloaded(it)}" } +
            ReaderModelId.entries.map { "reader ${it.id} downloaded=${downloads.isReaderModelDownloaded(it)}" }
    }

    /** Writes [lines] to files/debug/settings-dump.txt and returns the file. */
    fun write(context: Context, lines: List<String>): File {
        val file = File(File(context.filesDir, "debug"), "settings-dump.txt")
        file.parentFile?.mkdirs()
        file.writeText(lines.joinToString("\n", postfix = "\n"))
        return file
    }
}
