/*
 * Exercises TranscriptionRepositoryImpl against an in-memory Room database. Sessions, lines, notes
 * and to-dos are written, read back by taking first() of the repository's flows, then replaced or
 * deleted. The audio repository is a local object whose delete only records the session ids it
 * receives, so a session delete's audio side can be checked without files. The helpers fix every
 * column except ids, session, text and time.
 */
package com.lansavio.data.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.data.database.AppDatabase
import com.lansavio.data.database.entity.TodoEntity
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.SearchMatchSource
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.RecordingAudioRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TranscriptionRepositoryImplTest {

    /**
     * allowMainThreadQueries lets DAO calls run from runBlocking on the test thread; close() shuts
     * the database after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(), AppDatabase::class.java,
    ).allowMainThreadQueries().build()

    /**
     * Session ids passed to the fake delete, in call order; the delete test expects exactly one
     * entry.
     */
    private val audioDeleted = mutableListOf<String>()
    private val audio = object : RecordingAudioRepository {
        override suspend fun find(sessionId: String): RecordingAudio? = null
        override suspend fun hasAudio(sessionId: String) = false
        override suspend fun replaceLines(sessionId: String, lines: Map<String, AudioSpan>) = Unit
        override suspend fun delete(sessionId: String) { audioDeleted += sessionId }
        override suspend fun deleteAll() = Unit
        override suspend fun setKept(sessionId: String, kept: Boolean) = Unit
    }

    private val repo = TranscriptionRepositoryImpl(
        db.transcriptionSessionDao(), db.transcriptionSegmentDao(), db.llmInsightDao(), db.searchDao(),
        db.mindMapDao(), audio, db.segmentReadingDao(),
    )

    @After
    fun close() = db.close()

    private fun line(id: String, sessionId: String, text: String, at: Long) =
        TranscriptionSegment(id, sessionId, text, at, true)

    private fun note(id: String, sessionId: String, content: String) =
        LlmInsight(id = id, sessionId = sessionId, title = "t", content = content, tasks = null,
            timestamp = 5L, sourceSegmentIds = listOf("l1"), editedAt = null)

    /**
     * The to-do's source ids are stored as a JSON array string pointing at line l1; the replace
     * test expects this exact string to be rewritten.
     */
    private fun todo(id: String, sessionId: String?) = TodoEntity(
        id, sessionId, "call back", "TASK", "open", "SURE", "SPOKEN", null, false, null, null, null,
        "[\"l1\"]", 1L, 1L, null,
    )

    @Test
    fun createRenameAndDeleteRecordingWithLinesNotesAndTodos() = runBlocking {
        // Created with an empty name, which replaceSessionName later matches as the expected old
        // name.
        val session = repo.createSession("", categoryId = null, zoneId = "UTC").getOrThrow()
        val id = session.id
        repo.saveSegment(line("l1", id, "first line", 1L)).getOrThrow()
        repo.saveSegment(line("l2", id, "second line", 2L)).getOrThrow()
        repo.saveInsight(note("n1", id, "a note")).getOrThrow()
        db.todoDao().upsert(todo("t1", id))

        // single() also asserts that exactly one session exists; hasTranscript and hasNotes come
        // from the lines and the note saved above.
        val listed = repo.getAllSessions().first().single()
        assertTrue(listed.hasTranscript && listed.hasNotes)
        // Lines come back as l1 then l2, matching both their insertion order and their times 1 and
        // 2.
        assertEquals(listOf("l1", "l2"), repo.getSessionWithDetails(id).first()!!.segments.map { it.id })
        assertEquals(listOf("l1"), repo.getInsightsBySession(id).first().single().sourceSegmentIds)

        // A set name is not replaced by the "only if unnamed" write, replaceSessionName only writes
        // over the expected name, and a rename stores the user's name, which no replace overwrites.
        assertFalse(repo.nameSessionIfUnnamed(id, "auto").getOrThrow())
        // Returns false because the stored name is not "Other"; the next call matches the empty
        // name and writes "Ours".
        assertFalse(repo.replaceSessionName(id, "Other", "X").getOrThrow())
        assertTrue(repo.replaceSessionName(id, "", "Ours").getOrThrow())
        repo.renameSession(id, "Mine").getOrThrow()
        // The expected name equals the stored "Mine", yet nothing is written.
        assertFalse(repo.replaceSessionName(id, "Mine", "X").getOrThrow())
        assertEquals("Mine", repo.getSession(id).first()!!.name)

        // A transcript replace re-points the note and the to-do at the new line ids.
        repo.replaceSegments(
            id, listOf(line("m1", id, "new line", 3L)),
            insightSources = mapOf("n1" to listOf("m1")), todoSources = mapOf("t1" to listOf("m1")),
        ).getOrThrow()
        assertEquals(listOf("m1"), repo.getSegmentsBySession(id).first().map { it.id })
        assertEquals(listOf("m1"), repo.getInsightsBySession(id).first().single().sourceSegmentIds)
        assertEquals("[\"m1\"]", db.todoDao().get("t1")!!.sourceSegmentIds)
        // Replacing lines for a session id that does not exist yields a failed Result.
        assertTrue(repo.replaceSegments("missing", emptyList()).isFailure)

        // The checks below show that deleting a session removes its lines and notes and calls the
        // audio repository's delete once with its id.
        repo.deleteSession(id).getOrThrow()
        assertNull(repo.getSession(id).first())
        assertTrue(repo.getSegmentsBySession(id).first().isEmpty())
        assertTrue(repo.getInsightsBySession(id).first().isEmpty())
        assertTrue(repo.getAllSessions().first().isEmpty())
        assertEquals(listOf(id), audioDeleted)
        // The to-do outlives its recording; a later save drops the link to the gone recording.
        db.todoDao().upsert(db.todoDao().get("t1")!!)
        assertNull(db.todoDao().get("t1")!!.sessionId)
    }

    @Test
    fun editedNotesSurviveAMadeAgainReplace() = runBlocking {
        // The first made-again replace returns true and swaps n1 for n2. After n2 is edited by
        // hand, a second replace returns false, and the hand-edited content is kept instead of n3.
        val id = repo.createSession("R", zoneId = "UTC").getOrThrow().id
        repo.saveInsight(note("n1", id, "first")).getOrThrow()
        assertTrue(repo.replaceInsightsMadeAgain(id, listOf(note("n2", id, "second")), InsightStrategy.REAL_TIME).getOrThrow())
        repo.saveEditedNote(id, "n2", "T", "by hand", "").getOrThrow()
        assertFalse(repo.replaceInsightsMadeAgain(id, listOf(note("n3", id, "third")), InsightStrategy.REAL_TIME).getOrThrow())
        assertEquals(listOf("by hand"), repo.getInsightsBySession(id).first().map { it.content })
    }

    @Test
    fun searchFindsLinesAndNotesNewestFirst() = runBlocking {
        // A line hit carries its recording's time, a note hit the note's own time.
        val a = repo.createSession("Market", zoneId = "UTC").getOrThrow().id
        val b = repo.createSession("Other", zoneId = "UTC").getOrThrow().id
        repo.saveSegment(line("l1", a, "Äpfel kaufen", 1L)).getOrThrow()
        repo.saveSegment(line("l2", b, "nothing here", 2L)).getOrThrow()
        // The note is stamped 10. The expected order puts the line hit, which carries session a's
        // time, ahead of this note.
        repo.saveInsight(note("n1", b, "buy äpfel later").copy(timestamp = 10L)).getOrThrow()

        // LIKE folds ASCII only; the first-letter alternate finds "Äpfel" for "äpfel".
        val hits = repo.searchTranscriptions("äpfel").first()
        // Only a's line and b's note match. Line l2 in b does not match, and neither does either
        // session name.
        assertEquals(listOf(SearchMatchSource.TRANSCRIPTION to a, SearchMatchSource.INSIGHT to b), hits.map { it.matchSource to it.sessionId })
        assertEquals("Äpfel kaufen", hits[0].snippet)
        // "mark" matches the session name "Market" through ASCII case folding; no line or note
        // contains it.
        assertEquals(listOf(SearchMatchSource.SESSION_NAME), repo.searchTranscriptions("mark").first().map { it.matchSource })
        assertTrue(repo.searchTranscriptions("zebra").first().isEmpty())
    }
}
