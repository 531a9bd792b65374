package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Transaction
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class TranscriptionSegmentDao {

    /**
     * Re-emits on every change to the table, in timestamp order, and emits an empty list for an
     * unknown session.
     */
    @Query("SELECT * FROM transcription_segments WHERE sessionId = :sessionId ORDER BY timestamp")
    abstract fun getSegmentsBySession(sessionId: String): Flow<List<TranscriptionSegmentEntity>>

    /**
     * Counts the lines marked complete.
     */
    @Query(
        "SELECT COUNT(*) FROM transcription_segments " +
            "WHERE sessionId = :sessionId AND isComplete = 1"
    )
    abstract suspend fun getCompleteSegmentCount(sessionId: String): Int

    /**
     * REPLACE deletes any row with the same primary key and inserts the new one, so every column
     * is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(segment: TranscriptionSegmentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(segments: List<TranscriptionSegmentEntity>)

    @Query("UPDATE transcription_segments SET text = :newText WHERE id = :segmentId")
    abstract suspend fun updateText(segmentId: String, newText: String)

    @Query("DELETE FROM transcription_segments WHERE sessionId = :sessionId")
    abstract suspend fun deleteSegmentsBySession(sessionId: String)

    @Query("DELETE FROM transcription_segments")
    abstract suspend fun deleteAll()

    /**
     * Mind-map links into this recording, each with the ids of the lines behind it.
     */
    @Query("""
        SELECT node_id AS nodeId, message_ids_csv AS segmentIds FROM mind_map_links WHERE session_id = :sessionId
    """)
    /**
     * The list is empty when no node links here.
     */
    abstract suspend fun linkSourcesOf(sessionId: String): List<LinkSourcesRow>

    /**
     * Sets [sessionId]'s `lastModifiedAt` to [modifiedAt] and returns the number of
     * rows updated (`1` when the recording exists, `0` otherwise).
     */
    @Query("UPDATE transcription_sessions SET lastModifiedAt = :modifiedAt WHERE id = :sessionId")
    abstract suspend fun markSessionModified(sessionId: String, modifiedAt: Long): Int

    /**
     * Replaces a recording's transcript in one transaction: sets `lastModifiedAt` to
     * [modifiedAt], deletes every existing segment, inserts [segments], and then
     * re-points the insight, to-do and link source ids at the new segment ids.
     * Throws [IllegalStateException] when the recording does not exist, which rolls
     * the whole replace back.
     *
     * `@Transaction` requires the DAO to be an abstract class and this member to be
     * open so that the generated implementation can wrap it.
     */
    @Transaction
    open suspend fun replaceForSession(
        sessionId: String,
        segments: List<TranscriptionSegmentEntity>,
        insightSources: Map<String, String>,
        todoSources: Map<String, String>,
        modifiedAt: Long,
        linkSources: Map<String, String> = emptyMap()
    ) {
        // This write doubles as the existence check and runs before the delete, so a missing
        // recording fails before anything is removed; the throw rolls the whole transaction back.
        if (markSessionModified(sessionId, modifiedAt) != 1) {
            throw IllegalStateException("No recording to replace the transcript of")
        }
        // Deleting first means old segments absent from the new list do not survive; REPLACE in
        // insertAll alone would only overwrite rows whose ids repeat.
        deleteSegmentsBySession(sessionId)
        insertAll(segments)
        // Each map value is written verbatim as the whole stored id list; an id with no matching
        // row updates nothing and raises no error.
        for ((insightId, ids) in insightSources) {
            setInsightSources(sessionId, insightId, ids)
        }
        for ((actionItemId, ids) in todoSources) {
            setTodoSources(sessionId, actionItemId, ids)
        }
        for ((nodeId, ids) in linkSources) {
            setLinkSources(sessionId, nodeId, ids)
        }
    }

    /**
     * Re-points one insight's `sourceSegmentIds` at [sourceIds], matched by
     * insight id.
     */
    @Query(
        "UPDATE llm_insights SET sourceSegmentIds = :sourceIds " +
            "WHERE sessionId = :sessionId AND id = :id"
    )
    @RewriteQueriesToDropUnusedColumns
    abstract suspend fun setInsightSources(sessionId: String, id: String, sourceIds: String)

    /**
     * Re-points one to-do's `sourceSegmentIds` at [sourceIds], matched by
     * to-do id.
     */
    @Query(
        "UPDATE todos SET sourceSegmentIds = :sourceIds " +
            "WHERE sessionId = :sessionId AND id = :id"
    )
    @RewriteQueriesToDropUnusedColumns
    abstract suspend fun setTodoSources(sessionId: String, id: String, sourceIds: String)

    /**
     * Re-points one mind-map link's `segmentIds` at [sourceIds], matched by
     * node id.
     */
    @Query(
        "UPDATE mind_map_links SET message_ids_csv = :sourceIds " +
            "WHERE session_id = :sessionId AND node_id = :nodeId"
    )
    @RewriteQueriesToDropUnusedColumns
    abstract suspend fun setLinkSources(sessionId: String, nodeId: String, sourceIds: String)

}
