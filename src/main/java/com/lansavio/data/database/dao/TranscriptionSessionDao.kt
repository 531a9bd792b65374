package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TranscriptionSessionDao {

    /**
     * Emits null while the row does not exist, including after it is deleted.
     */
    @Query("SELECT * FROM transcription_sessions WHERE id = :sessionId")
    fun getSession(sessionId: String): Flow<TranscriptionSessionEntity?>

    // List rows only, never the full entity, so the per-row transcript blob is not
    // loaded for the list.
    @Query(
        "SELECT s.*, c.name AS categoryName, " +
            "EXISTS(SELECT 1 FROM transcription_segments t WHERE t.sessionId = s.id) AS hasTranscript, " +
            "EXISTS(SELECT 1 FROM llm_insights i WHERE i.sessionId = s.id) AS hasNotes " +
            "FROM transcription_sessions s LEFT JOIN categories c ON c.id = s.categoryId " +
            "ORDER BY s.lastModifiedAt DESC",
    )
    /**
     * Most recently modified first; writes that skip `lastModifiedAt`, such as updateName and
     * updatePlace, leave a recording's position unchanged.
     */
    fun getAllSessions(): Flow<List<SessionListRow>>

    @Query("SELECT COUNT(*) FROM transcription_sessions")
    suspend fun getSessionCount(): Int

    /**
     * REPLACE removes the conflicting row before inserting, so every stored column takes the
     * entity's value, defaults included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: TranscriptionSessionEntity)

    /**
     * Matches by primary key and writes every column from the entity, so values set by the
     * single-column updates after the entity was read are overwritten; a missing row is a silent
     * no-op.
     */
    @Update
    suspend fun update(session: TranscriptionSessionEntity)

    /**
     * Bumping this moves the recording to the top of getAllSessions.
     */
    @Query("UPDATE transcription_sessions SET lastModifiedAt = :modifiedAt WHERE id = :sessionId")
    suspend fun updateLastModified(sessionId: String, modifiedAt: Long)

    /**
     * Sets (or clears, when [due] is false) the "record again" prompt flag on
     * [sessionId] and returns the changed-row count.
     */
    @Query("UPDATE transcription_sessions SET redoDue = :due WHERE id = :sessionId")
    suspend fun setRedoDue(sessionId: String, due: Boolean): Int

    /**
     * Sets [sessionId]'s name only if it is still unnamed and not pinned
     * (`nameByOwner = 0`), and returns how many rows changed: `1` on success, `0`
     * when the row is already named, pinned, or missing.
     */
    @Query(
        "UPDATE transcription_sessions SET name = :name " +
            "WHERE id = :sessionId AND name IS NULL AND nameByOwner = 0"
    )
    suspend fun setNameIfUnnamed(sessionId: String, name: String?): Int

    /**
     * Sets [sessionId]'s translation output language only if it has none yet and
     * returns the changed-row count (`1` on success, `0` when already set / missing).
     */
    @Query(
        "UPDATE transcription_sessions SET outputLanguage = :language " +
            "WHERE id = :sessionId AND outputLanguage IS NULL",
    )
    suspend fun setOutputLanguageIfUnset(sessionId: String, language: String): Int

    /**
     * Sets the session-level input (speech) language unconditionally.
     */
    @Query("UPDATE transcription_sessions SET inputLanguage = :code WHERE id = :sessionId")
    suspend fun updateInputLanguage(sessionId: String, code: String?)

    /**
     * Overwrites the session-level output language. Returns the changed-row count
     * (`1` on success, `0` when [sessionId] does not exist).
     */
    @Query("UPDATE transcription_sessions SET language = :code WHERE id = :sessionId")
    suspend fun updateLanguage(sessionId: String, code: String?): Int

    /**
     * Moves [sessionId] into [categoryId]. Returns the changed-row count (`1` on
     * success, `0` when the recording does not exist).
     */
    @Query("UPDATE transcription_sessions SET categoryId = :categoryId WHERE id = :sessionId")
    suspend fun updateCategory(sessionId: String, categoryId: String?): Int

    /**
     * Moves [sessionId] into [categoryId] and sets its mode in one statement, so the
     * two columns never disagree in between. Returns the changed-row count (`1` on
     * success, `0` when the recording does not exist).
     */
    @Query(
        "UPDATE transcription_sessions SET categoryId = :categoryId, " +
            "mode = :mode WHERE id = :sessionId",
    )
    suspend fun updateCategoryAndMode(sessionId: String, categoryId: String, mode: String): Int

    /**
     * Stamps [modelId] as the recording's model and marks it as an override in one
     * write.
     */
    @Query(
        "UPDATE transcription_sessions SET modelIdOverride = 1, transcriptModel = :modelId " +
            "WHERE id = :sessionId",
    )
    /**
     * Returns no row count, so a missing recording goes unreported.
     */
    suspend fun updateTranscriptModel(sessionId: String, modelId: String)

    /**
     * Overwrites [name] only if the stored name still equals [expected] and the
     * recording is not pinned (`nameByOwner = 0`). Returns the changed-row count:
     * `1` on success, `0` on a concurrent rename or a pinned recording.
     */
    @Query(
        "UPDATE transcription_sessions SET name = :name " +
            "WHERE id = :sessionId AND name = :expected AND nameByOwner = 0",
    )
    /**
     * An unnamed recording never matches, because `name = NULL` is never true in SQL;
     * setNameIfUnnamed covers that case.
     */
    suspend fun replaceName(sessionId: String, expected: String, name: String?): Int

    /**
     * Unconditional name write. Does not touch `lastModifiedAt`.
     */
    @Query("UPDATE transcription_sessions SET name = :name WHERE id = :sessionId")
    suspend fun updateName(sessionId: String, name: String?)

    /** The user's own name: written and pinned (`nameByOwner = 1`), so the AI's naming passes keep it. */
    @Query("UPDATE transcription_sessions SET name = :name, nameByOwner = 1 WHERE id = :sessionId")
    suspend fun updateNameByOwner(sessionId: String, name: String?)

    /** Sets a recording's location. Does not touch `lastModifiedAt`. */
    @Query(
        "UPDATE transcription_sessions SET latitude = :latitude, longitude = :longitude, " +
            "locationAccuracyMeters = :accuracyMeters, placeName = :placeName WHERE id = :sessionId"
    )
    suspend fun updatePlace(sessionId: String, latitude: Double?, longitude: Double?, accuracyMeters: Float?, placeName: String?)

    @Query("UPDATE transcription_sessions SET durationMs = :durationMs WHERE id = :sessionId")
    suspend fun updateDuration(sessionId: String, durationMs: Long)

    /**
     * Ids of sessions with no parent and no category whose parent backfill has
     * failed fewer than [maxFailures] times, oldest first.
     */
    @Query(
        "SELECT id FROM transcription_sessions " +
        "WHERE parentSessionId IS NULL AND categoryId IS NULL " +
        "AND (parentBackfillFailures IS NULL OR parentBackfillFailures < :maxFailures) " +
        "ORDER BY createdAt ASC"
    )
    /**
     * A NULL failure count counts as zero failures. With maxFailures = 3, rows at NULL, 0, 1 or 2
     * failures qualify and a row at 3 drops out.
     */
    suspend fun backfillCandidates(maxFailures: Int): List<String>

    /**
     * Counts whether [sessionId]'s parent backfill has failed at least [failures] times.
     */
    @Query(
        "SELECT COUNT(*) FROM transcription_sessions " +
        "WHERE id = :sessionId AND parentBackfillFailures >= :failures"
    )
    /**
     * A NULL failure count never satisfies `>=`, so a never-failed or missing recording counts 0.
     * With failures = 3, a stored 3 or 4 counts and a stored 2 does not.
     */
    suspend fun countBackfillFailures(sessionId: String, failures: Int): Int

    /** Adds [failures] to [sessionId]'s parent backfill failure count. */
    @Query(
        "UPDATE transcription_sessions " +
        "SET parentBackfillFailures = COALESCE(parentBackfillFailures, 0) + :failures WHERE id = :sessionId"
    )
    suspend fun addBackfillFailures(sessionId: String, failures: Int)
}
