package com.lansavio.ui.export

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import androidx.core.content.FileProvider
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.usecase.llm.NoteText
import com.lansavio.ui.R
import com.lansavio.ui.design.formatDuration
import com.lansavio.ui.design.modeLabelRes
import com.lansavio.ui.screens.PlaceText
import com.lansavio.ui.screens.notesTabRes
import com.lansavio.ui.screens.offlineMarkdown
import com.lansavio.ui.screens.summaryText
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A recording as Markdown: its title, when and where it was made, its notes with their to-dos, and
 * its transcript lines. Shared files are written to the `shared/` folder of the cache, which the
 * FileProvider `<package>.exports` serves (res/xml/export_paths).
 */
object MarkdownExport {

    private const val SHARED = "shared"
    private const val MIME = "text/markdown"
    /** Shared files older than this are pruned; a receiving app has had its chance by then. */
    private const val SHARED_KEEP_MS = 24 * 60 * 60 * 1000L

    /** The recording's own name, else the label of its mode. */
    fun title(context: Context, details: SessionWithDetails): String =
        details.session.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: context.getString(modeLabelRes(details.session.mode))

    /** The whole recording as one Markdown document; [place] is the shown place text, if any. */
    fun build(context: Context, details: SessionWithDetails, place: String?): String = buildString {
        val session = details.session
        append("# ").append(title(context, details)).append("\n\n")
        val recorded = DateFormat.getMediumDateFormat(context).format(Date(session.createdAt)) + " " +
            DateFormat.getTimeFormat(context).format(Date(session.createdAt))
        append("- ").append(context.getString(R.string.g_export_recorded, recorded)).append('\n')
        if (session.durationMs > 0) {
            append("- ").append(context.getString(R.string.g_export_length, formatDuration(session.durationMs))).append('\n')
        }
        // Without a shown place, the stored one is written: its name, else its coordinates.
        (place ?: session.place?.let { it.name ?: PlaceText.coordinates(it) })
            ?.let { append(PlaceText.markdownItem(context.getString(R.string.g_place_label), it)).append('\n') }
        val notes = notesMarkdown(details)
        if (notes.isNotEmpty()) {
            append("\n## ").append(context.getString(notesTabRes(session.mode))).append("\n\n").append(notes).append('\n')
        }
        val lines = transcript(details)
        if (lines.isNotEmpty()) {
            append("\n## ").append(context.getString(R.string.g_tab_transcript)).append("\n\n").append(lines).append('\n')
        }
    }

    /** The notes as plain text, headed by the place when there is one. */
    fun plainNotes(context: Context, details: SessionWithDetails, place: String?): String =
        PlaceText.withPlace(context.getString(R.string.g_place_label), place, offlineMarkdown(notesMarkdown(details)))

    /** The transcript as plain text, headed by the place when there is one. */
    fun plainTranscript(context: Context, details: SessionWithDetails, place: String?): String =
        PlaceText.withPlace(context.getString(R.string.g_place_label), place, transcript(details))

    /** Writes the recording's Markdown into the shared folder and returns its content URI. */
    suspend fun prepareShare(context: Context, details: SessionWithDetails, place: String?): Uri =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "$SHARED/${details.session.id}").apply { mkdirs() }
            // One file per recording: an earlier share under another title is replaced.
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, fileName(context, details))
            file.writeText(build(context, details, place))
            FileProvider.getUriForFile(context, authority(context), file)
        }

    /** A chooser for sending [uri] with [title] as its subject. */
    fun shareIntent(context: Context, uri: Uri, title: String, chooserTitle: String, mimeType: String = MIME): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Prepares the Markdown file and opens the share sheet for it. */
    suspend fun share(context: Context, details: SessionWithDetails, place: String?, chooserTitle: String) {
        val uri = prepareShare(context, details, place)
        context.startActivity(shareIntent(context, uri, title(context, details), chooserTitle))
    }

    /** Saves the recording's Markdown into Downloads through MediaStore. */
    suspend fun saveToDownloads(context: Context, details: SessionWithDetails, place: String?): Uri =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(context, details))
                put(MediaStore.MediaColumns.MIME_TYPE, MIME)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = checkNotNull(resolver.insert(MediaStore.Downloads.getContentUri("external_primary"), values)) {
                "Downloads refused the file"
            }
            try {
                resolver.openOutputStream(uri, "wt").use { out ->
                    checkNotNull(out) { "no stream for $uri" }
                    out.write(build(context, details, place).toByteArray(Charsets.UTF_8))
                }
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
            uri
        }

    /** Deletes the file this recording was last shared as. */
    suspend fun forgetShared(context: Context, sessionId: String) {
        withContext(Dispatchers.IO) { File(context.cacheDir, "$SHARED/$sessionId").deleteRecursively() }
    }

    /** Deletes shared files old enough that no receiving app still reads them. */
    suspend fun pruneShared(context: Context) {
        withContext(Dispatchers.IO) {
            val cutoff = System.currentTimeMillis() - SHARED_KEEP_MS
            File(context.cacheDir, SHARED).listFiles()?.forEach { dir ->
                val newest = dir.walkBottomUp().maxOfOrNull { it.lastModified() } ?: 0L
                if (newest < cutoff) dir.deleteRecursively()
            }
        }
    }

    internal fun authority(context: Context) = "${context.packageName}.exports"

    private fun fileName(context: Context, details: SessionWithDetails): String =
        title(context, details).replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ").trim().take(60).trim()
            .ifEmpty { details.session.id } + ".md"

    /** Each note under its own heading, followed by its to-dos as a checklist. */
    private fun notesMarkdown(details: SessionWithDetails): String =
        details.insights.sortedBy { it.timestamp }.joinToString("\n\n") { insight ->
            buildString {
                insight.title?.trim()?.takeIf { it.isNotEmpty() }?.let { append("### ").append(it).append("\n\n") }
                append(summaryText(insight.content).trim())
                val tasks = NoteText.actionItems(insight.tasks)
                if (tasks.isNotEmpty()) {
                    append("\n\n")
                    tasks.forEach { append("- [ ] ").append(it).append('\n') }
                }
            }.trim()
        }

    private fun transcript(details: SessionWithDetails): String =
        details.segments.filter { it.isComplete() && it.text.isNotBlank() }.joinToString("\n\n") { it.text.trim() }
}
