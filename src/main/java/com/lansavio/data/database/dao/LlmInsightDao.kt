package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.lansavio.data.database.entity.KeptBeforeRedoEntity
import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.NoteKeptBeforeRedoEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class LlmInsightDao {

    @Query("SELECT * FROM llm_insights WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    abstract fun getInsightsBySession(sessionId: String): Flow<List<LlmInsightEntity>>

    @Insert
    abstract suspend fun insert(insight: LlmInsightEntity)

    @Insert
    abstract suspend fun insertAll(insights: List<LlmInsightEntity>)

    @Query("DELETE FROM llm_insights WHERE sessionId = :sessionId")
    abstract suspend fun deleteInsightsBySession(sessionId: String)

    @Query("DELETE FROM llm_insights")
    abstract suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM llm_insights WHERE sessionId = :sessionId")
    abstract suspend fun getInsightCount(sessionId: String): Int

    @Query("""
        UPDATE llm_insights
        SET title = :newTitle, content = :newContent, tasks = :newTasks,
            editedAt = :editedAt
        WHERE id = :insightId
    """)
    abstract suspend fun updateNote(
        insightId: String,
        newTitle: String,
        newContent: String,
        newTasks: String?,
        editedAt: Long,
    ): Int

    // Updates the note in place; when no row matched, the edit is inserted as a new note.
    @Transaction
    open suspend fun saveEdit(
        insightId: String,
        sessionId: String,
        newTitle: String,
        newContent: String,
        newTasks: String,
        editedAt: Long,
    ) {
        val updated = updateNote(insightId, newTitle, newContent, newTasks, editedAt)
        // A count of 0 means no note has this id, so the edit is saved as a new row instead of
        // being lost.
        if (updated > 0) return
        // NO_SOURCES is an empty list because a note written by hand has no source transcripts.
        insert(
            LlmInsightEntity(
                insightId,
                sessionId,
                newTitle,
                newContent,
                newTasks,
                editedAt,
                NO_SOURCES,
                editedAt,
            ),
        )
    }

    @Query("UPDATE transcription_sessions SET insightStrategy = :strategy, lastModifiedAt = :modifiedAt WHERE id = :sessionId")
    abstract suspend fun markSessionInsights(sessionId: String, strategy: String, modifiedAt: Long)

    // Wipe then re-add, with the strategy stamp in the same transaction.
    @Transaction
    open suspend fun replaceForSession(
        sessionId: String,
        insights: List<LlmInsightEntity>,
        strategy: String,
        modifiedAt: Long,
    ) {
        // The delete must run first because the plain @Insert aborts on an id that is already
        // present, which would roll back the whole replace.
        deleteInsightsBySession(sessionId)
        insertAll(insights)
        markSessionInsights(sessionId, strategy, modifiedAt)
    }

    // Leaves the session alone when any of its notes was edited by hand.
    @Transaction
    open suspend fun replaceForSessionUnlessEdited(
        sessionId: String,
        insights: List<LlmInsightEntity>,
        strategy: String,
        modifiedAt: Long,
    ): Boolean {
        // The edit check runs in the same transaction as the replace, so a hand edit cannot land
        // between them.
        if (hasEditedNote(sessionId)) return false
        replaceForSession(sessionId, insights, strategy, modifiedAt)
        return true
    }

    @Query("SELECT EXISTS(SELECT 1 FROM llm_insights WHERE sessionId = :sessionId AND editedAt IS NOT NULL)")
    abstract suspend fun hasEditedNote(sessionId: String): Boolean

    @Query("INSERT OR IGNORE INTO kept_before_redo (sessionId, name, nameByOwner, insightStrategy, keptAt) SELECT id, name, nameByOwner, insightStrategy, :now FROM transcription_sessions WHERE id = :sessionId")
    abstract suspend fun keepName(sessionId: String, now: Long)

    // Null when the session has no kept snapshot.
    @Query("SELECT * FROM kept_before_redo WHERE sessionId = :sessionId AND keptAt != 0")
    abstract suspend fun keptBeforeRedo(sessionId: String): KeptBeforeRedoEntity?

    // Keeps the name and the notes once; returns false when a snapshot already
    // existed or none could be taken.
    @Transaction
    open suspend fun keepBeforeRedo(sessionId: String, now: Long): Boolean {
        // The first snapshot wins, so a second call never overwrites it.
        if (keptBeforeRedo(sessionId) != null) return false
        keepName(sessionId, now)
        // This is still null when the session row does not exist or now is 0, because keptAt =
        // 0 means nothing is kept; notes are then not set aside either.
        if (keptBeforeRedo(sessionId) == null) return false
        keepNotes(sessionId)
        return true
    }

    @Query("UPDATE transcription_sessions SET name = :name, insightStrategy = :strategy WHERE id = :sessionId")
    abstract suspend fun putNameBack(sessionId: String, name: String?, strategy: String)

    @Query("SELECT * FROM notes_kept_before_redo WHERE sessionId = :sessionId")
    abstract suspend fun notesKeptBeforeRedo(sessionId: String): List<NoteKeptBeforeRedoEntity>

    // INSERT OR IGNORE: a note already set aside stays as it was.
    @Query("INSERT OR IGNORE INTO notes_kept_before_redo (id, sessionId, title, content, tasks, timestamp, sourceSegmentIds, editedAt) SELECT id, sessionId, title, content, tasks, timestamp, sourceSegmentIds, editedAt FROM llm_insights WHERE sessionId = :sessionId")
    abstract suspend fun keepNotes(sessionId: String)

    // Re-adds the kept notes of the session as its insights.
    @Query("INSERT INTO llm_insights (id, sessionId, title, content, tasks, timestamp, sourceSegmentIds, editedAt) SELECT id, :sessionId, title, content, tasks, timestamp, '[]', :now FROM notes_kept_before_redo WHERE sessionId = :sessionId")
    abstract suspend fun putNotesBack(sessionId: String, now: Long)

    // Puts the kept notes and name back; returns the number of kept notes,
    // or null when nothing was kept.
    @Transaction
    open suspend fun restoreBeforeRedo(sessionId: String, now: Long): Int? {
        val kept = keptBeforeRedo(sessionId) ?: return null
        // This clears the current notes first, because putNotesBack reuses the kept ids and a
        // plain INSERT aborts on a duplicate id.
        deleteInsightsBySession(sessionId)
        putNotesBack(sessionId, now)
        putNameBack(sessionId, kept.name, kept.insightStrategy)
        // This counts the kept rows, which are not removed by the restore, rather than the rows
        // inserted.
        return notesKeptBeforeRedo(sessionId).size
    }

    @Query("""
        UPDATE transcription_sessions SET nameByOwner = 1, lastModifiedAt = CASE
            WHEN :now + ${Session.MAX_CLOCK_SKEW_MS} > ${Session.NOTES_STREAK_CEILING}
                 THEN ${Session.NOTES_STREAK_CEILING}
            ELSE :now + ${Session.MAX_CLOCK_SKEW_MS}
        END
        WHERE id = :sessionId
          AND NOT EXISTS(SELECT 1 FROM kept_before_redo WHERE sessionId = :sessionId AND keptAt != 0)
          AND lastModifiedAt < ${Session.NOTES_STREAK_CEILING}
    """)
    abstract suspend fun markNameTheOwners(sessionId: String, now: Long): Int

    /**
     * The new time is capped at NOTES_STREAK_CEILING, and a row already at the ceiling is never
     * updated again.
     */
    @Query("""
        UPDATE transcription_sessions SET lastModifiedAt = CASE
            WHEN :now + ${Session.MAX_CLOCK_SKEW_MS} > ${Session.NOTES_STREAK_CEILING}
                 THEN ${Session.NOTES_STREAK_CEILING}
            ELSE :now + ${Session.MAX_CLOCK_SKEW_MS}
        END
        WHERE id = :sessionId
          AND lastModifiedAt < :now + ${Session.MAX_CLOCK_SKEW_MS}
          AND lastModifiedAt < ${Session.NOTES_STREAK_CEILING}
    """)
    abstract suspend fun markNotesTheOwners(sessionId: String, now: Long): Int

    // Sum of the rows marked for the name and for the notes.
    @Transaction
    open suspend fun markOwnersEdits(sessionId: String, now: Long): Int {
        // Both updates always run; for example, 1 + 1 = 2 when both matched.
        return markNameTheOwners(sessionId, now) + markNotesTheOwners(sessionId, now)
    }

    companion object {
        const val NO_SOURCES = "[]"
    }
}
