package com.lansavio.domain.repository

import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.model.SearchResult
import com.lansavio.domain.model.SegmentReading
import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.reading.LinesWithReadings
import com.lansavio.domain.reading.ReadableSegments
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Many members have default bodies that write nothing and report success, false, Unit or an empty
 * list, so an implementation must override them for the call to take effect.
 */
interface TranscriptionRepository {

    /**
     * The defaults give a simple-listening, English-or-German session with real-time insights and
     * no output language, topic, category or zone.
     */
    suspend fun createSession(
        name: String?,
        mode: RecordingMode = RecordingMode.SIMPLE_LISTENING,
        outputLanguage: String? = null,
        insightStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
        topic: String? = null,
        categoryId: String? = null,
        zoneId: String? = null,
        language: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN
    ): Result<TranscriptionSession>

    /**
     * Names the session only if it is still unnamed. Returns true when this call set it.
     */
    suspend fun nameSessionIfUnnamed(sessionId: String, name: String): Result<Boolean>

    /**
     * Unlike nameSessionIfUnnamed and replaceSessionName, this overwrites the name without any
     * condition.
     */
    suspend fun renameSession(sessionId: String, newName: String): Result<Unit>

    /** Set the session's starting place. */
    suspend fun setPlace(sessionId: String, place: RecordingPlace?): Result<Unit>

    suspend fun saveSegment(segment: TranscriptionSegment): Result<Unit>

    suspend fun saveInsight(insight: LlmInsight): Result<Unit>

    /** Set the session's output language, but only when none is set yet. Returns true when this call set it. */
    suspend fun setOutputLanguageIfUnset(sessionId: String, language: String): Result<Boolean>

    /** Replace all of a session's insights with the given ones, produced by [strategy]. */
    suspend fun replaceInsights(
        sessionId: String,
        insights: List<LlmInsight>,
        strategy: InsightStrategy
    ): Result<Unit>

    /**
     * `replaceInsights`, but cancels a stale save: when the user edited a note
     * while the extraction ran, it must not erase their work.
     *
     * @return `true` when the notes were replaced, `false` when the save was cancelled because
     *         one of the existing notes was edited.
     */
    suspend fun replaceInsightsMadeAgain(
        sessionId: String,
        insights: List<LlmInsight>,
        strategy: InsightStrategy
    ): Result<Boolean> {
        // Only the current snapshot of the insights flow is checked; an empty list has no edited
        // note, so the replace goes ahead.
        val existing = getInsightsBySession(sessionId).first()
        // One edited note is enough to cancel the whole save, which returns success(false) without
        // writing anything.
        if (existing.any { it.editedAt != null }) return Result.success(false)
        // A failed replace passes its failure through unchanged; only a success is mapped to true.
        return replaceInsights(sessionId, insights, strategy).map { true }
    }

    /**
     * Replace all of a session's transcription lines, together with the source-line IDs
     * of its insights, todos and links.
     */
    suspend fun replaceSegments(
        sessionId: String,
        segments: List<TranscriptionSegment>,
        insightSources: Map<String, List<String>> = emptyMap(),
        todoSources: Map<String, List<String>> = emptyMap(),
        linkSources: Map<String, List<String>> = emptyMap()
    ): Result<Unit>

    /** Update only the recording duration. */
    suspend fun updateSessionDuration(sessionId: String, durationMs: Long): Result<Unit>

    fun getAllSessions(): Flow<List<SessionListItem>>

    fun getSession(sessionId: String): Flow<TranscriptionSession?>

    fun getSessionWithDetails(sessionId: String): Flow<SessionWithDetails?>

    /**
     * getReadableSegments and getLinesWithReadings read only the first emission of this flow.
     */
    fun getSegmentsBySession(sessionId: String): Flow<List<TranscriptionSegment>>

    /**
     * replaceInsightsMadeAgain checks editedAt on the first emission of this flow.
     */
    fun getInsightsBySession(sessionId: String): Flow<List<LlmInsight>>

    /**
     * Set the session's name, but only if it is still `expected`.
     * Returns true when written, false when it had changed.
     */
    suspend fun replaceSessionName(
        sessionId: String,
        expected: String,
        name: String
    ): Result<Boolean>

    /** The lines a reader shows or exports: transcriptions of the same spoken span reduced to one. */
    suspend fun getReadableSegments(sessionId: String): List<TranscriptionSegment> =
        ReadableSegments.of(getSegmentsBySession(sessionId).first(), readingsOf(sessionId))

    /**
     * The session's lines together with their readings.
     */
    suspend fun getLinesWithReadings(sessionId: String): LinesWithReadings =
        LinesWithReadings(
            getSegmentsBySession(sessionId).first(),
            readingsOf(sessionId)
        )

    /** A session's readings. */
    suspend fun readingsOf(sessionId: String): List<SegmentReading> = emptyList()

    /**
     * Choose the language a recording is spoken in.
     */
    suspend fun setLanguage(sessionId: String, language: RecordingLanguage): Result<Boolean> = Result.success(false)

    /** Record the input language detected for a session. */
    suspend fun setInputLanguage(sessionId: String, code: String): Result<Unit> = Result.success(Unit)

    /** Mark whether a redo is due for a session. */
    suspend fun noteRedoDue(sessionId: String, due: Boolean): Result<Unit> = Result.success(Unit)

    /**
     * Keep a session's current notes before a redo. Returns whether they were kept.
     */
    suspend fun keepBeforeRedo(sessionId: String): Result<Boolean> = Result.success(false)

    /** Note that the backfill's LLM pass for a session yielded nothing usable. */
    suspend fun noteBackfillFailed(sessionId: String, failures: Int = 1): Result<Unit> =
        Result.success(Unit)

    /** Sessions worth a backfill retry, skipping ones that failed [maxFailures] times. */
    suspend fun backfillCandidates(maxFailures: Int): List<String> = emptyList()

    fun searchTranscriptions(query: String): Flow<List<SearchResult>>

    suspend fun deleteSession(sessionId: String): Result<Unit>

    suspend fun deleteAllSessions(): Result<Unit>

    /** The session's link sources, each ID mapped to its source-line IDs. */
    suspend fun getLinkSources(sessionId: String): Map<String, List<String>>

    suspend fun setTranscriptModel(sessionId: String, modelId: String): Result<Unit>

    /**
     * By default no category is written and false is returned, the same result as a refused
     * change.
     */
    suspend fun setCategory(sessionId: String, categoryId: String, mode: RecordingMode): Result<Boolean> =
        Result.success(false)

    /**
     * saveEditedNote calls this by default and drops its sessionId, so only an override of
     * saveEditedNote can make use of it.
     */
    suspend fun updateInsight(
        insightId: String,
        newTitle: String,
        newContent: String,
        newTasks: String
    ): Result<Unit>

    /**
     * Save an edit to a note, replacing the stored values with the reader's.
     */
    suspend fun saveEditedNote(
        sessionId: String,
        insightId: String,
        newTitle: String,
        newContent: String,
        newTasks: String
    ): Result<Unit> = updateInsight(insightId, newTitle, newContent, newTasks)

    /** Save a corrected reading for a segment, replacing any earlier one. */
    suspend fun saveReading(reading: SegmentReading): Result<Unit> = Result.success(Unit)

    suspend fun updateSegmentText(segmentId: String, newText: String): Result<Unit>
}
