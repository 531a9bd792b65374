/*
 * Reads and writes per-segment readings for one session. linesAndReadings runs both selects in one
 * transaction, so the lines and their readings come from the same state of the database. save
 * checks that the segment belongs to the stated session and writes only then, with check and write
 * in one transaction.
 */
package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lansavio.data.database.entity.SegmentReadingEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity

/**
 * セグメントの読み（segment_reading）の入口。行と読みを合わせて読む（[linesAndReadings]）。
 */
@Dao
abstract class SegmentReadingDao {

    /**
     * With REPLACE, a row that clashes on a key is removed and the new one inserted, so saving a
     * reading again overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(reading: SegmentReadingEntity)

    /**
     * Sorting by id after timestamp gives segments with equal timestamps a fixed order.
     */
    @Query("""
        SELECT * FROM transcription_segments
        WHERE sessionId = :sessionId
        ORDER BY timestamp, id
        """)
    abstract suspend fun linesOf(sessionId: String): List<TranscriptionSegmentEntity>

    /**
     * EXISTS yields 1 or 0, which Room maps to true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM transcription_segments WHERE id = :segmentId AND sessionId = :sessionId)")
    abstract suspend fun isLineOf(segmentId: String, sessionId: String): Boolean

    /**
     * Readings come back unordered; callers pair them with lines by segment id.
     */
    @Query("SELECT * FROM segment_reading WHERE sessionId = :sessionId")
    abstract suspend fun readingsOf(sessionId: String): List<SegmentReadingEntity>

    @androidx.room.Transaction
    open suspend fun linesAndReadings(sessionId: String): LinesAndReadings =
        LinesAndReadings(linesOf(sessionId), readingsOf(sessionId))

    /** セグメントがそのセッションの行であれば保存する。戻り値=保存できたか。 */
    @androidx.room.Transaction
    open suspend fun save(reading: SegmentReadingEntity): Boolean {
        // Segments from another session return false and write nothing. The check and the write share one transaction.
        if (!isLineOf(reading.segmentId, reading.sessionId)) return false
        upsert(reading)
        return true
    }

}
