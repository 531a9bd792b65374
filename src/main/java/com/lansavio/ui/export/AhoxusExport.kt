package com.lansavio.ui.export

import android.content.Context
import android.util.Log
import com.lansavio.domain.model.AudioEncoding
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TranscriptionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Keeps the recorder's zip backup up to date. It listens to the session and
 * audio flows, debounces a burst of changes into three seconds of quiet, and
 * then exports only what changed since the last run.
 *
 * Change detection is a stamp file per session whose first line is a marker
 * built from the audio's encoding, stored size and file length, the markdown
 * length and hash, and the folder name. The following lines list the entry
 * names written for that session, so a rename also drops the old entries.
 *
 * Each session is stored inside the zip as `<folder>.md` (the markdown export)
 * plus its audio as `<folder>.wav` or `<folder>.m4a`, where the folder name is
 * `<yyyyMMdd>t<HHmm><code> <name>` with filesystem-unsafe characters replaced.
 */
@Singleton
class AhoxusExport @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessions: TranscriptionRepository,
    private val audio: RecordingAudioRepository,
    private val settings: SettingsRepository,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stamps = File(context.filesDir, "ahoxusrecorder-stamps")

    /** Starts watching sessions and audio and exporting on change. */
    fun start() {
        scope.launch {
            try {
                // A failure here is only logged; watching starts either way.
                preferEnglishTranslation()
            } catch (e: Exception) {
                Log.w(TAG, "english translation default not stored", e)
            }

            // Both flows are reduced to plain triggers, and every emission restarts the
            // three-second debounce, so only a quiet period starts an export.
            merge(
                sessions.getAllSessions().map { },
                audio.observeChanges(),
            )
                .debounce(3_000)
                .collect {
                    // A failure is logged rather than thrown so collection keeps running; since no
                    // stamps were written, the next trigger exports the same sessions again.
                    try {
                        exportAll()
                    } catch (e: Exception) {
                        Log.w(TAG, "arecorder zip write failed", e)
                    }
                }
        }
    }

    /** Once only, switches the home category from "voice-note" to "translate" when it is still set to the former. */
    private suspend fun preferEnglishTranslation() {
        val done = File(context.filesDir, "ahoxusrecorder-home-default")
        if (done.exists()) return
        val current = settings.getSettings().first()
        if (current.homeCategoryId == "voice-note") {
            settings.setHomeCategoryId("translate")
        }
        done.createNewFile()
    }

    private suspend fun exportAll() {
        val all = sessions.getAllSessions().first()
        val adds = ArrayList<AhoxusZip.Entry>()
        val deletes = HashSet<String>() // zip paths: legacy files, the other format / old rename
        val pending = ArrayList<Triple<File, String, List<String>>>()
        for (item in all) collectOne(item.session.id, adds, deletes, pending)
        // When every session matches its stamp, the zip is not touched and no stamps are written.
        if (adds.isEmpty() && deletes.isEmpty()) return
        AhoxusZip.put(context, adds, deletes)
        // Stamp only once the zip write succeeded — a failed run repeats.
        pending.forEach { (stamp, mark, keep) -> writeStamp(stamp, mark, keep) }
    }

    /** @param pending (stamp file, new stamp marker, keep-set). */
    private suspend fun collectOne(
        sessionId: String,
        adds: MutableList<AhoxusZip.Entry>,
        deletes: MutableSet<String>,
        pending: MutableList<Triple<File, String, List<String>>>,
    ) {
        val details = sessions.getSessionWithDetails(sessionId).first() ?: return
        // Compress non-empty recordings that aren't AAC yet; the encoding check
        // keeps this to once per recording.
        val entry = audio.find(sessionId)
        // Zero-length sessions are left in their current encoding.
        if (entry != null && entry.encoding != AudioEncoding.AAC && details.session.durationMs > 0) {
            audio.compress(sessionId)
        }
        val recording = audio.find(sessionId) // fresh: compression may have replaced it

        val content = MarkdownExport.build(context, details, null)
        // With no recording the key is "none"; a recording whose file is gone contributes a length
        // of 0.
        val key = recording?.let { "${it.encoding}:${it.sizeBytes}:${File(it.path).length()}" } ?: "none"
        val folder = folderStem(details)
        // folder is part of the marker: a rename with unchanged content still rewrites.
        val stamp = "$key:${content.length}:${content.hashCode()}:$folder"

        val stampFile = File(stamps, sessionId)
        val oldNames = readNames(stampFile)
        // An unchanged marker skips the session completely: it adds no entries, deletions or
        // pending stamp.
        if (stampFile.isFile && stampFile.readLines().firstOrNull() == stamp) return

        // Both the markdown and the audio are named by the folder name; every
        // name kept here is recorded in the stamp so a later rename can drop it.
        val keep = linkedSetOf<String>()
        adds += AhoxusZip.Entry.text("$folder.md", content)
        keep += "$folder.md"

        // The recording under its folder name, in whichever encoding it currently
        // has; once it is AAC the old .wav entry is dropped.
        val audioFile = recording?.let { File(it.path).takeIf(File::isFile) }
        if (audioFile != null && recording != null) {
            val ext = if (recording.encoding == AudioEncoding.AAC) "m4a" else "wav"
            adds += AhoxusZip.Entry.file("$folder.$ext", audioFile)
            // The .wav name is deleted even when it was never recorded in this session's stamp.
            if (recording.encoding == AudioEncoding.AAC) deletes += "$folder.wav"
            keep += "$folder.$ext"
        }

        // Drop the per-id legacy files and any previously written names that are
        // no longer kept.
        val stale = (oldNames + listOf("$sessionId.txt", "$sessionId.md", "$sessionId.wav", "$sessionId.m4a")).distinct()
        // Any old or legacy name that is not in keep goes into deletes, so nothing written in this
        // run is also deleted.
        stale.filterNotTo(deletes) { it in keep }

        // keep is a linked set, so the stamp lists names in the order they were added: markdown
        // first, then audio.
        pending += Triple(stampFile, stamp, keep.toList())
    }

    /**
     * The folder/file stem the zip files are named by: the session's creation
     * time (`yyyyMMdd't'HHmm`), its place code and the [MarkdownExport.title] with
     * unsafe characters replaced. The zone comes from the session itself, falling
     * back to the device's zone.
     */
    private fun folderStem(details: SessionWithDetails): String {
        // A missing or unparseable zone id falls back to the device zone instead of failing the
        // export.
        val zone = details.session.zoneId
            ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: ZoneId.systemDefault()
        val moment = Instant.ofEpochMilli(details.session.createdAt).atZone(zone)
        val stamp = moment.format(STAMP) +
            AirportCode.of(details.session.place, zone)
        // For example, a title of "a/b: c." becomes "a b c". The second trim removes a space left
        // where take(60) cut the name.
        val name = MarkdownExport.title(context, details)
            .replace(UNSAFE, " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim('.')
            .take(60)
            .trim()
        // An empty name leaves just the stamp, with no trailing space.
        return if (name.isEmpty()) stamp else "$stamp $name"
    }

    private fun readNames(stamp: File): List<String> =
        if (stamp.isFile) stamp.readLines().drop(1).filter { it.isNotBlank() } else emptyList()

    /**
     * Line one holds the marker and each later line holds one entry name, which is the layout
     * readNames expects.
     */
    private fun writeStamp(stamp: File, marker: String, names: List<String>) {
        stamps.mkdirs()
        stamp.writeText(buildString {
            append(marker)
            append('\n')
            names.forEach { append(it).append('\n') }
        })
    }

    private companion object {
        const val TAG = "AhoxusExport"
        // Date and time without colons or spaces; folderStem appends the place code.
        val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd't'HHmm", Locale.ROOT)
        // Characters invalid on common filesystems (Windows), plus controls.
        val UNSAFE = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+")
    }
}
