/*
 * Checks the recording exports against a real repository over an in-memory Room database, with
 * fakes for audio and settings. The Markdown test stores a session with a place, duration, lines
 * and a note, then compares the whole text that MarkdownExport.build writes. The pack test catches
 * each zip written to Downloads through Robolectric's content resolver. It starts the export,
 * polls for a pack whose entry names match, then renames the session and swaps the audio for an
 * AAC file before looking for the next pack. The last test starts the export twice and records
 * each Home category change.
 */
package com.lansavio.ui.export

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.repository.TranscriptionRepositoryImpl
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.AudioEncoding
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ExportTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The tests call the repository from runBlocking on the test thread, which Robolectric treats
     * as the main thread, and Room rejects queries there unless they are allowed.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    /**
     * The test thread swaps this while the export, which runs in the background and is only polled
     * for, may be reading it through find.
     */
    @Volatile private var stored: RecordingAudio? = null
    /**
     * With one buffered slot, emit returns while a collector is still busy. With no collector at
     * all, the value is dropped.
     */
    private val audioChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Only find, hasAudio and observeChanges do anything, so a session's audio is whatever stored
     * holds, and every write is ignored.
     */
    private val audio = object : RecordingAudioRepository {
        override suspend fun find(sessionId: String) = stored?.takeIf { it.sessionId == sessionId }
        override suspend fun hasAudio(sessionId: String) = find(sessionId) != null
        override suspend fun replaceLines(sessionId: String, lines: Map<String, AudioSpan>) = Unit
        override suspend fun delete(sessionId: String) = Unit
        override suspend fun deleteAll() = Unit
        override suspend fun setKept(sessionId: String, kept: Boolean) = Unit
        override fun observeChanges() = audioChanged
    }

    private val repo = TranscriptionRepositoryImpl(
        db.transcriptionSessionDao(), db.transcriptionSegmentDao(), db.llmInsightDao(), db.searchDao(),
        db.mindMapDao(), audio, db.segmentReadingDao(),
    )

    @Test
    fun markdownOfAStoredRecordingHoldsItsPlaceNotesToDosAndCompleteLines() = runBlocking {
        // The UTC zone is what the " UTC" in the entry names of the pack test relies on.
        val id = repo.createSession("Market run", zoneId = "UTC").getOrThrow().id
        repo.setPlace(id, RecordingPlace(9.98, 76.28, 5f, "Kochi")).getOrThrow()
        // 65 000 ms is written as "Length: 1:05".
        repo.updateSessionDuration(id, 65_000).getOrThrow()
        repo.saveSegment(TranscriptionSegment("l1", id, "first line", 1L, true)).getOrThrow()
        // This line is marked not complete, and the expected Markdown leaves it out of the
        // transcript.
        repo.saveSegment(TranscriptionSegment("l2", id, "still being heard", 2L, false)).getOrThrow()
        repo.saveSegment(TranscriptionSegment("l3", id, "second line", 3L, true)).getOrThrow()
        // The summary in the JSON content becomes the note's body. The tasks mix a plain string
        // with an object carrying a description, and both become "- [ ]" lines.
        repo.saveInsight(LlmInsight(id = "n1", sessionId = id, title = "Shopping", content = "{\"summary\":\"Buy fruit\"}",
            tasks = "[\"call Anu\", {\"description\":\"pay rent\"}]", timestamp = 5L, sourceSegmentIds = listOf("l1"),
            editedAt = null)).getOrThrow()
        val details = repo.getSessionWithDetails(id).first()!!

        // Passing null as the shown place makes the stored name, Kochi, the one written.
        val md = MarkdownExport.build(context, details, null)
        assertTrue(md, md.startsWith("# Market run\n\n- Recorded: "))
        assertTrue(md, md.endsWith("\n- Length: 1:05\n- Place: Kochi\n\n## Notes\n\n### Shopping\n\nBuy fruit\n\n" +
            "- [ ] call Anu\n- [ ] pay rent\n\n## Transcript\n\nfirst line\n\nsecond line\n"))
        // A shown place wins over the stored one; an unnamed stored place is written as coordinates.
        assertTrue(MarkdownExport.build(context, details, "Ernakulam").contains("\n- Place: Ernakulam\n"))
        repo.setPlace(id, RecordingPlace(9.98, 76.28, 5f, null)).getOrThrow()
        val unnamed = repo.getSessionWithDetails(id).first()!!
        // The test takes the coordinate text from PlaceText, so it does not hard-code that format.
        val coordinates = com.lansavio.ui.screens.PlaceText.coordinates(unnamed.session.place!!)
        assertTrue(MarkdownExport.build(context, unnamed, null).contains("\n- Place: $coordinates\n"))
    }

    @Test
    fun packFollowsARenameAndTheAudioTurningAac() = runBlocking {
        // Robolectric's resolver keeps no files: each pack it is handed is caught when closed.
        val downloads = MediaStore.Downloads.getContentUri("external_primary")
        val packs = CopyOnWriteArrayList<ByteArray>()
        for (n in 1..50) {
            shadowOf(context.contentResolver).registerOutputStreamSupplier(Uri.parse("$downloads/$n")) {
                object : ByteArrayOutputStream() {
                    override fun close() { packs += toByteArray() }
                }
            }
        }
        val id = repo.createSession("Trip", zoneId = "UTC").getOrThrow().id
        val wav = File(context.filesDir, "a.wav").apply { writeText("RIFF wav") }
        val m4a = File(context.filesDir, "a.m4a").apply { writeText("ftyp m4a") }
        // The session starts with WAV audio, so the first pack should carry a .wav entry.
        stored = RecordingAudio(id, wav.path, 0, sizeBytes = wav.length())
        AhoxusExport(context, repo, audio, settings(AppSettings())).start()

        // An entry name starts with eight digits, a "t", four digits and the session's zone.
        val stem = "\\d{8}t\\d{4}UTC"
        // The first pack wanted holds exactly two entries, the Markdown and the audio.
        var entries = awaitPack(packs) { names -> names.size == 2 && names.any { it.endsWith(" Trip.md") } }
        assertTrue(entries.keys.toString(), entries.keys.any { it.matches(Regex("$stem Trip\\.md")) })
        assertEquals("RIFF wav", entries.entries.single { it.key.endsWith(" Trip.wav") }.value)
        val insert = shadowOf(context.contentResolver).insertStatements.first().contentValues
        // The zip's own name ends in any three-letter zone, not the session's UTC.
        assertTrue(insert.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("arecorder~\\d{8}t\\d{4}[A-Z]{3}\\.zip")))
        assertEquals("Download/", insert.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // Renamed and compressed: the old names leave the pack, the .wav gives way to the .m4a.
        repo.renameSession(id, "Trip home").getOrThrow()
        stored = RecordingAudio(id, m4a.path, 0, encoding = AudioEncoding.AAC, sizeBytes = m4a.length())
        // The new audio is announced through observeChanges, which the export receives through the
        // fake repository.
        audioChanged.emit(Unit)
        entries = awaitPack(packs) { names -> names.any { it.endsWith(" Trip home.m4a") } }
        // Only the renamed .md and the .m4a remain; the old .md and the .wav are gone.
        assertEquals(2, entries.size)
        assertTrue(entries.entries.single { it.key.matches(Regex("$stem Trip home\\.md")) }.value.startsWith("# Trip home\n"))
        assertEquals("ftyp m4a", entries.entries.single { it.key.endsWith(" Trip home.m4a") }.value)
    }

    @Test
    fun homeOnVoiceNoteMovesToTranslationAtTheFirstStartOnly() {
        // Home stays on Voice note, as when the user picks it again after the first start.
        val moves = CopyOnWriteArrayList<String>()
        // moves records every id passed to setHomeCategoryId.
        val settings = settings(AppSettings(homeCategoryId = "voice-note")) { moves += it }
        // Both starts see settings that still say voice-note, so a second move would show up as a
        // second entry.
        repeat(2) {
            AhoxusExport(context, repo, audio, settings).start()
            // start returns before its work is done, so each start gets two seconds to act.
            Thread.sleep(2_000)
        }
        assertEquals(listOf("translate"), moves)
    }

    /**
     * getSettings always emits the given settings, and of the writes only setHomeCategoryId
     * reaches the caller.
     */
    private fun settings(now: AppSettings, moveHome: (String) -> Unit = {}) = object : SettingsRepository {
        override fun getSettings() = flowOf(now)
        override suspend fun updateSettings(settings: AppSettings) = Unit
        override suspend fun setHomeCategoryId(id: String) = moveHome(id)
        override suspend fun setMemoryConstrainedDetected(detected: Boolean) = Unit
        override suspend fun lowerConservativeThreadsCharThreshold(chars: Int) = Unit
        override suspend fun clearLlmModelPath() = Unit
    }

    /** The entries of the newest pack whose names meet [done]; the export waits for 3 s of quiet. Packs of an
     *  earlier test's app may land here too, so each is checked by its names. */
    private fun awaitPack(packs: List<ByteArray>, done: (Set<String>) -> Boolean): Map<String, String> {
        // Polls every 200 ms for up to 30 s. Each poll unzips every pack again, newest first, and
        // returns the first whose names pass done.
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            packs.reversed().map(::entries).firstOrNull { done(it.keys) }?.let { return it }
            Thread.sleep(200)
        }
        // The failure message lists the entry names of the last pack caught.
        throw AssertionError("no such pack; last: ${packs.lastOrNull()?.let(::entries)?.keys}")
    }

    /**
     * Each entry is read as UTF-8 text, and a repeated name keeps its later entry.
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
