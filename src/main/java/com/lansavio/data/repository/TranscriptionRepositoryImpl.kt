/*
 * Implements the transcription repository over its DAOs plus a recording audio store, turning
 * domain objects into entities on the way in and back into domain objects on the way out. Most
 * writes run through the private io helper, which wraps the block's value or any Exception in a
 * Result while rethrowing coroutine cancellation; readingsOf, backfillCandidates and
 * getLinkSources skip it and let errors propagate. Single-source reads wrap a DAO flow in the
 * mapping Flow classes, while session details and search combine several DAO flows. Write
 * timestamps come from System.currentTimeMillis at call time.
 */
package com.lansavio.data.repository

import com.lansavio.data.database.dao.LlmInsightDao
import com.lansavio.data.database.dao.MindMapDao
import com.lansavio.data.database.dao.SearchDao
import com.lansavio.data.database.dao.SegmentReadingDao
import com.lansavio.data.database.dao.TranscriptionSegmentDao
import com.lansavio.data.database.dao.TranscriptionSessionDao
import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.data.database.mapper.parseStringList
import com.lansavio.data.database.mapper.serializeStringList
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.data.database.mapper.toEntity
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.model.SearchMatchSource
import com.lansavio.domain.model.SearchResult
import com.lansavio.domain.model.SegmentReading
import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.LineNotReadException
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.TranscriptionRepository
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Builds a fresh [TranscriptionSession] from user-provided /
 * default values.
 */
fun newRecording(
    id: String,
    now: Long,
    name: String?,
    mode: RecordingMode,
    outputLanguage: String?,
    insightStrategy: InsightStrategy,
    topic: String?,
    zoneId: String,
    language: RecordingLanguage,
): TranscriptionSession = TranscriptionSession(
    id,
    name,
    now,
    now,
    mode,
    "",
    outputLanguage,
    insightStrategy = insightStrategy,
    topic = topic?.takeIf { it.isNotBlank() },
    zoneId = zoneId,
    transcriptModel = language.liveModel.id,
    language = language,
)

// Combines a session with its segments and insights; null when the session is missing.
internal fun toSessionWithDetails(
    sessionEntity: TranscriptionSessionEntity?,
    segmentEntities: List<TranscriptionSegmentEntity>,
    insightEntities: List<LlmInsightEntity>,
): SessionWithDetails? = if (sessionEntity != null) {
    // Segments and insights keep the order of the DAO lists; each element is mapped on its own.
    SessionWithDetails(
        session = sessionEntity.toDomain(),
        segments = segmentEntities.map { it.toDomain() },
        insights = insightEntities.map { it.toDomain() },
    )
} else {
    null
}

/** Room-backed [TranscriptionRepository]. */
class TranscriptionRepositoryImpl(
    private val sessionDao: TranscriptionSessionDao,
    private val segmentDao: TranscriptionSegmentDao,
    private val insightDao: LlmInsightDao,
    private val searchDao: SearchDao,
    private val mindMapDao: MindMapDao,
    private val audio: RecordingAudioRepository,
    private val readingDao: SegmentReadingDao,
) : TranscriptionRepository {

    /**
     * Takes one clock reading, so both time fields newRecording fills share the same value. A null
     * zoneId falls back to the device's default zone id. categoryId is applied by copy because
     * newRecording takes no category.
     */
    override suspend fun createSession(
        name: String?,
        mode: RecordingMode,
        outputLanguage: String?,
        insightStrategy: InsightStrategy,
        topic: String?,
        categoryId: String?,
        zoneId: String?,
        language: RecordingLanguage,
    ): Result<TranscriptionSession> = io {
        val session = newRecording(
            UUID.randomUUID().toString(), System.currentTimeMillis(), name, mode, outputLanguage,
            insightStrategy, topic, zoneId ?: ZoneId.systemDefault().id, language,
        ).copy(categoryId = categoryId)
        // The insert runs before the session is returned, so a failed insert yields a failure
        // Result instead of an unsaved session.
        sessionDao.insert(session.toEntity())
        session
    }

    /**
     * True only when the DAO reports exactly one changed row; a count of 0 gives false.
     */
    override suspend fun nameSessionIfUnnamed(sessionId: String, name: String): Result<Boolean> =
        io { sessionDao.setNameIfUnnamed(sessionId, name) == 1 }

    override suspend fun renameSession(sessionId: String, newName: String): Result<Unit> =
        io { sessionDao.updateNameByOwner(sessionId, newName) }

    /**
     * A null place passes null for all four values.
     */
    override suspend fun setPlace(sessionId: String, place: RecordingPlace?): Result<Unit> = io {
        sessionDao.updatePlace(sessionId, place?.latitude, place?.longitude, place?.accuracyMeters, place?.name)
    }

    /**
     * The domain segment is converted with toEntity before insert; DAO errors come back as a
     * failure Result.
     */
    override suspend fun saveSegment(segment: TranscriptionSegment): Result<Unit> =
        io { segmentDao.insert(segment.toEntity()) }

    override suspend fun saveInsight(insight: LlmInsight): Result<Unit> =
        io { insightDao.insert(insight.toEntity()) }

    override suspend fun setOutputLanguageIfUnset(sessionId: String, language: String): Result<Boolean> =
        io { sessionDao.setOutputLanguageIfUnset(sessionId, language) == 1 }

    /**
     * The strategy goes to the DAO as its enum name, with the current time as the write timestamp.
     */
    override suspend fun replaceInsights(
        sessionId: String,
        insights: List<LlmInsight>,
        strategy: InsightStrategy,
    ): Result<Unit> = io {
        insightDao.replaceForSession(sessionId, insights.map { it.toEntity() }, strategy.name, System.currentTimeMillis())
    }

    /**
     * Unlike replaceInsights, the DAO returns a Boolean, which is passed through as the Result
     * value.
     */
    override suspend fun replaceInsightsMadeAgain(
        sessionId: String,
        insights: List<LlmInsight>,
        strategy: InsightStrategy,
    ): Result<Boolean> = io {
        insightDao.replaceForSessionUnlessEdited(
            sessionId, insights.map { it.toEntity() }, strategy.name, System.currentTimeMillis(),
        )
    }

    /**
     * Each source map keeps its keys but has its string-list values serialized with
     * serializeStringList; getLinkSources reverses this for link sources with parseStringList.
     */
    override suspend fun replaceSegments(
        sessionId: String,
        segments: List<TranscriptionSegment>,
        insightSources: Map<String, List<String>>,
        todoSources: Map<String, List<String>>,
        linkSources: Map<String, List<String>>,
    ): Result<Unit> = io {
        segmentDao.replaceForSession(
            sessionId,
            segments.map { it.toEntity() },
            insightSources.mapValues { serializeStringList(it.value) },
            todoSources.mapValues { serializeStringList(it.value) },
            System.currentTimeMillis(),
            linkSources.mapValues { serializeStringList(it.value) },
        )
    }

    override suspend fun updateSessionDuration(sessionId: String, durationMs: Long): Result<Unit> =
        io { sessionDao.updateDuration(sessionId, durationMs) }

    /**
     * Mapping runs per emission inside AllSessionsFlow, so each list the DAO emits yields a
     * freshly mapped list.
     */
    override fun getAllSessions(): Flow<List<SessionListItem>> = AllSessionsFlow(sessionDao.getAllSessions())

    override fun getSession(sessionId: String): Flow<TranscriptionSession?> =
        SessionFlow(sessionDao.getSession(sessionId))

    /**
     * Emits only after all three DAO flows have emitted once, then again whenever any of them
     * emits; while the session row is null the result is null even if segments or insights are
     * still present.
     */
    override fun getSessionWithDetails(sessionId: String): Flow<SessionWithDetails?> = combine(
        sessionDao.getSession(sessionId),
        segmentDao.getSegmentsBySession(sessionId),
        insightDao.getInsightsBySession(sessionId),
        ::toSessionWithDetails,
    )

    override fun getSegmentsBySession(sessionId: String): Flow<List<TranscriptionSegment>> =
        SegmentsBySessionFlow(segmentDao.getSegmentsBySession(sessionId))

    override fun getInsightsBySession(sessionId: String): Flow<List<LlmInsight>> =
        InsightsBySessionFlow(insightDao.getInsightsBySession(sessionId))

    /**
     * True only when exactly one row changed.
     */
    override suspend fun replaceSessionName(sessionId: String, expected: String, name: String): Result<Boolean> =
        io { sessionDao.replaceName(sessionId, expected, name) == 1 }

    /**
     * Not wrapped in io, so DAO errors reach the caller as exceptions rather than a failure
     * Result.
     */
    override suspend fun readingsOf(sessionId: String): List<SegmentReading> =
        readingDao.readingsOf(sessionId).map { it.toDomain() }

    /**
     * Stores the language by its code; true only when one row changed.
     */
    override suspend fun setLanguage(sessionId: String, language: RecordingLanguage): Result<Boolean> =
        io { sessionDao.updateLanguage(sessionId, language.code) == 1 }

    override suspend fun setInputLanguage(sessionId: String, code: String): Result<Unit> =
        io { sessionDao.updateInputLanguage(sessionId, code) }

    override suspend fun noteRedoDue(sessionId: String, due: Boolean): Result<Unit> =
        io { sessionDao.setRedoDue(sessionId, due) }

    /**
     * The DAO's Boolean is returned as is, with the current time passed along.
     */
    override suspend fun keepBeforeRedo(sessionId: String): Result<Boolean> =
        io { insightDao.keepBeforeRedo(sessionId, System.currentTimeMillis()) }

    override suspend fun noteBackfillFailed(sessionId: String, failures: Int): Result<Unit> =
        io { sessionDao.addBackfillFailures(sessionId, failures) }

    /**
     * Not wrapped in io; errors propagate.
     */
    override suspend fun backfillCandidates(maxFailures: Int): List<String> =
        sessionDao.backfillCandidates(maxFailures)

    /**
     * Lines, notes, names and places in one list, newest first. LIKE folds case for ASCII only,
     * so the query is also tried with its first letter in the other case.
     */
    override fun searchTranscriptions(query: String): Flow<List<SearchResult>> {
        // Flips the case of the first character only. Example: "meeting" gives "Meeting" and
        // "Meeting" gives "meeting"; a digit first character and an empty query stay unchanged.
        val alternate = query.replaceFirstChar { if (it.isUpperCase()) it.lowercaseChar() else it.titlecaseChar() }
        // Results appear only after all four searches have emitted, and the merged list is rebuilt
        // on each later emission. Only line hits carry a segmentId; a name hit with a null name
        // uses an empty snippet. The sort is stable, so hits with equal createdAt keep the order
        // lines, notes, names, places.
        return combine(
            searchDao.searchSegments(query, alternate),
            searchDao.searchInsights(query, alternate),
            searchDao.searchSessionNames(query, alternate),
            searchDao.searchPlaces(query, alternate),
        ) { lines, notes, names, places ->
            fun hit(id: String, name: String?, category: String?, mode: String, at: Long, source: SearchMatchSource, snippet: String, segmentId: String? = null) =
                SearchResult(
                    sessionId = id, sessionName = name, categoryName = category, mode = modeOf(mode),
                    createdAt = at, matchQuery = query, matchSource = source, snippet = snippet, segmentId = segmentId,
                )
            (lines.map { hit(it.sessionId, it.sessionName, it.categoryName, it.mode, it.createdAt, SearchMatchSource.TRANSCRIPTION, it.snippetText, it.id) } +
                notes.map { hit(it.sessionId, it.sessionName, it.categoryName, it.mode, it.createdAt, SearchMatchSource.INSIGHT, it.snippetText) } +
                names.map { hit(it.sessionId, it.sessionName, it.categoryName, it.mode, it.createdAt, SearchMatchSource.SESSION_NAME, it.sessionName.orEmpty()) } +
                places.map { hit(it.sessionId, it.sessionName, it.categoryName, it.mode, it.createdAt, SearchMatchSource.PLACE, it.placeName) })
                .sortedWith(SearchResultDescendingComparator())
        }
    }

    /**
     * Segments and insights go first, then the mind map DAO removes the session and tidies the
     * map, then the audio. io stops at the first exception, and steps already done are not undone
     * here.
     */
    override suspend fun deleteSession(sessionId: String): Result<Unit> = io {
        segmentDao.deleteSegmentsBySession(sessionId)
        insightDao.deleteInsightsBySession(sessionId)
        mindMapDao.deleteSessionAndTidyMap(sessionId)
        audio.delete(sessionId)
    }

    /**
     * Same order as deleteSession, applied to every session, the map and all audio.
     */
    override suspend fun deleteAllSessions(): Result<Unit> = io {
        segmentDao.deleteAll()
        insightDao.deleteAll()
        mindMapDao.deleteAllSessionsAndMap()
        audio.deleteAll()
    }

    /**
     * Each row's serialized segment id list is parsed back into a list keyed by nodeId; with
     * associate, a repeated nodeId keeps the last row.
     */
    override suspend fun getLinkSources(sessionId: String): Map<String, List<String>> =
        segmentDao.linkSourcesOf(sessionId).associate { it.nodeId to parseStringList(it.segmentIds) }

    override suspend fun setTranscriptModel(sessionId: String, modelId: String): Result<Unit> =
        io { sessionDao.updateTranscriptModel(sessionId, modelId) }

    /**
     * The mode is stored by its enum name; true only when one row changed.
     */
    override suspend fun setCategory(sessionId: String, categoryId: String, mode: RecordingMode): Result<Boolean> =
        io { sessionDao.updateCategoryAndMode(sessionId, categoryId, mode.name) == 1 }

    override suspend fun updateInsight(
        insightId: String,
        newTitle: String,
        newContent: String,
        newTasks: String,
    ): Result<Unit> = io {
        // The current time is passed as the edit timestamp.
        insightDao.updateNote(insightId, newTitle, newContent, newTasks, System.currentTimeMillis())
    }

    override suspend fun saveEditedNote(
        sessionId: String,
        insightId: String,
        newTitle: String,
        newContent: String,
        newTasks: String,
    ): Result<Unit> = io {
        // Unlike updateInsight, sessionId is also passed to the DAO.
        insightDao.saveEdit(insightId, sessionId, newTitle, newContent, newTasks, System.currentTimeMillis())
    }

    override suspend fun saveReading(reading: SegmentReading): Result<Unit> = io {
        // A false result from save becomes a LineNotReadException, which io then returns as a
        // failure Result.
        if (!readingDao.save(reading.toEntity())) throw LineNotReadException("Not a line of this recording")
    }

    override suspend fun updateSegmentText(segmentId: String, newText: String): Result<Unit> =
        io { segmentDao.updateText(segmentId, newText) }

    /**
     * Matching is an exact name comparison; any string that matches no entry, such as a lowercase
     * name, falls back to SIMPLE_LISTENING instead of throwing as valueOf would.
     */
    private fun modeOf(mode: String): RecordingMode =
        RecordingMode.entries.firstOrNull { it.name == mode } ?: RecordingMode.SIMPLE_LISTENING

    /**
     * Inline, so block can call suspend DAO functions in the caller's suspend context.
     * CancellationException is rethrown so cancellation still stops the coroutine; any other
     * Exception becomes a failure, while Errors are not caught.
     */
    private inline fun <T> io(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
