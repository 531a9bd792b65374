/*
 * Four Room queries that find substring matches of user text in transcript segments, session
 * places, session names and insights, each exposed as a Flow that emits again when the tables it
 * reads change. Every query takes a query and an alternate form and matches a row whose text
 * contains either one. Categories are left-joined, so sessions without a category still match,
 * with a null categoryName. Results come newest first.
 */
package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SearchDao {

    /**
     * The inner join drops segments whose session row is missing, while the session-level searches
     * keep sessions whose category row is missing.
     */
    @Query("""
        SELECT t.sessionId, t.id, t.text AS snippetText,
               s.name AS sessionName, c.name AS categoryName, s.createdAt, s.mode
        FROM transcription_segments t
        INNER JOIN transcription_sessions s ON t.sessionId = s.id
        LEFT JOIN categories c ON c.id = s.categoryId
        WHERE t.text LIKE '%' || :query || '%' OR t.text LIKE '%' || :alternate || '%'
        ORDER BY t.timestamp DESC
    """)
    fun searchSegments(query: String, alternate: String): Flow<List<SegmentSearchResult>>

    /**
     * Sessions with a null placeName are excluded before the text match, so every result carries a
     * place.
     */
    @Query("""
        SELECT s.id AS sessionId, s.placeName, s.name AS sessionName,
               c.name AS categoryName, s.createdAt, s.mode
        FROM transcription_sessions s
        LEFT JOIN categories c ON c.id = s.categoryId
        WHERE s.placeName IS NOT NULL
          AND (s.placeName LIKE '%' || :query || '%' OR s.placeName LIKE '%' || :alternate || '%')
        ORDER BY s.createdAt DESC
    """)
    fun searchPlaces(query: String, alternate: String): Flow<List<PlaceSearchResult>>

    /**
     * セッションの名前を検索する。
     */
    @Query("""
        SELECT s.id AS sessionId, s.name AS sessionName, c.name AS categoryName,
               s.createdAt, s.mode
        FROM transcription_sessions s
        LEFT JOIN categories c ON c.id = s.categoryId
        WHERE s.name IS NOT NULL
          AND (s.name LIKE '%' || :query || '%' OR s.name LIKE '%' || :alternate || '%')
        ORDER BY s.createdAt DESC
    """)
    /**
     * As with places, sessions with a null name never appear; the result type holds no snippet,
     * only session fields.
     */
    fun searchSessionNames(query: String, alternate: String): Flow<List<SessionNameSearchResult>>

    /** 洞察（insight）を検索する。 */
    @Query("""
        SELECT i.id, i.sessionId, i.content AS snippetText,
               COALESCE(s.mode, '') AS mode, i.timestamp AS createdAt, s.name AS sessionName,
               c.name AS categoryName
        FROM llm_insights i
        LEFT JOIN transcription_sessions s ON i.sessionId = s.id
        LEFT JOIN categories c ON c.id = s.categoryId
        WHERE i.content LIKE '%' || :query || '%' OR i.content LIKE '%' || :alternate || '%'
        ORDER BY i.timestamp DESC
    """)
    /**
     * Insights are left-joined to sessions, so an insight whose session row is gone still matches:
     * mode falls back to an empty string, the names come back null, and createdAt is the insight's
     * own timestamp.
     */
    fun searchInsights(
        query: String,
        alternate: String
    ): Flow<List<InsightSearchResult>>
}
