package com.lansavio.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lansavio.data.database.entity.FinishingJobEntity
import kotlinx.coroutines.flow.Flow

/**
 * Очередь постобработки, хранится в таблице finishing_jobs — см. [FinishingJobEntity].
 */
@Dao
abstract class FinishingJobDao {

    /**
     * CAPTURING, QUEUED and RUNNING must match the state literals written in this file's SQL
     * queries.
     */
    companion object {
        const val CAPTURING = "CAPTURING"
        const val NO_OWNER = ""
        const val QUEUED = "QUEUED"
        const val RUNNING = "RUNNING"
    }

    /**
     * On a key conflict the existing row is kept, so a concurrent insert never overwrites a job.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insert(job: FinishingJobEntity)

    @Query("SELECT * FROM finishing_jobs WHERE session_id = :sessionId")
    abstract suspend fun get(sessionId: String): FinishingJobEntity?

    @Query(
        """
        SELECT * FROM finishing_jobs
        WHERE  state = 'QUEUED' AND waits_for_recording = 0
        ORDER  BY redo, queued_at, created_at, session_id
        LIMIT  1
        """
    )
    abstract suspend fun firstQueued(): FinishingJobEntity?

    @Query("DELETE FROM finishing_jobs WHERE session_id = :sessionId")
    abstract suspend fun delete(sessionId: String)

    @Query(
        """
        UPDATE finishing_jobs
        SET    state = 'QUEUED', queued_at = :now, recognizer_failed = :recognizerFailed
        WHERE  session_id = :sessionId
        """
    )
    /**
     * Moves the job to the back of the queue; 0 means no row exists yet.
     */
    abstract suspend fun setQueued(sessionId: String, recognizerFailed: Boolean, now: Long): Int

    @Query(
        "UPDATE finishing_jobs SET state = 'RUNNING', owner = :owner WHERE session_id = :sessionId"
    )
    /**
     * claimNext takes the row it has just read as the first queued one.
     */
    abstract suspend fun setRunning(sessionId: String, owner: String)

    /** Возвращает число изменённых строк; 0 — строки для сессии ещё нет. */
    @Query(
        "UPDATE finishing_jobs SET state = 'CAPTURING', owner = :owner WHERE session_id = :sessionId"
    )
    abstract suspend fun setCapturing(sessionId: String, owner: String): Int

    @Query("SELECT EXISTS(SELECT 1 FROM transcription_sessions WHERE id = :sessionId)")
    abstract suspend fun sessionExists(sessionId: String): Boolean

    @Query(
        """
        SELECT * FROM finishing_jobs
        ORDER  BY CASE state WHEN 'RUNNING' THEN 0 WHEN 'QUEUED' THEN 1 ELSE 2 END,
                  redo, queued_at, created_at, session_id
        """
    )
    abstract fun observeAll(): Flow<List<FinishingJobEntity>>

    /** Помечает задачу отложенной до конца записи. */
    @Query(
        """
        UPDATE finishing_jobs SET state = 'QUEUED', waits_for_recording = 1
        WHERE  session_id = :sessionId AND state IN ('QUEUED', 'RUNNING')
        """
    )
    abstract suspend fun defer(sessionId: String)

    /** Переводит задачу в CAPTURING или заводит её, если сессия ещё существует. */
    open suspend fun captureStarted(sessionId: String, owner: String, now: Long) {
        // Update first; insert only when the session has no job row yet.
        if (setCapturing(sessionId, owner) > 0) return
        // Сессия могла быть уже удалена — тогда строку не заводим.
        if (!sessionExists(sessionId)) return
        insert(
            FinishingJobEntity(
                sessionId,
                CAPTURING,
                null,
                0,
                owner,
                false,
                false,
                false,
                null,
                now
            )
        )
    }

    /** Ставит задачу в очередь; false, если сессии уже нет. */
    open suspend fun queue(sessionId: String, recognizerFailed: Boolean, now: Long): Boolean {
        if (setQueued(sessionId, recognizerFailed, now) > 0) return true
        // No row is created for a deleted session, so the caller learns the job was dropped.
        if (!sessionExists(sessionId)) return false
        insert(
            FinishingJobEntity(
                sessionId,
                QUEUED,
                null,
                0,
                NO_OWNER,
                recognizerFailed,
                false,
                false,
                now,
                now
            )
        )
        return true
    }

    /** Ставит повторную обработку с шага [fromStep]; false, если задача уже есть или сессии нет. */
    open suspend fun queueRedo(sessionId: String, fromStep: String, now: Long): Boolean {
        // A redo is refused while any job row exists, whatever its state.
        if (get(sessionId) != null) return false
        if (!sessionExists(sessionId)) return false
        insert(
            FinishingJobEntity(
                sessionId,
                QUEUED,
                fromStep,
                0,
                NO_OWNER,
                false,
                false,
                false,
                now,
                now,
                true
            )
        )
        return true
    }

    /** Забирает первую задачу из очереди под владельца [owner]. */
    open suspend fun claimNext(owner: String): FinishingJobEntity? {
        // Oldest queuedAt wins; ties fall to the database's own order.
        val next = firstQueued() ?: return null
        setRunning(next.sessionId, owner)
        return next.copy(state = RUNNING, owner = owner)
    }

    /** Ставит отложенную задачу в очередь. */
    @Query(
        "UPDATE finishing_jobs SET waits_for_recording = 0 WHERE session_id = :sessionId AND waits_for_recording = 1"
    )
    /**
     * Returns 0 unless the job was waiting.
     */
    abstract suspend fun releaseDeferredJob(sessionId: String): Int

    /** Возвращает в очередь задачи, захваченные другим владельцем. */
    @Query(
        """
        UPDATE finishing_jobs
        SET    recovered = CASE WHEN state = 'CAPTURING' THEN 1 ELSE recovered END,
               state = 'QUEUED',
               queued_at = COALESCE(queued_at, :now)
        WHERE  state IN ('CAPTURING', 'RUNNING') AND owner != :owner
        """
    )
    /**
     * Jobs under the current owner stay as they are; every other capturing or running job is
     * requeued, keeping its place.
     */
    abstract suspend fun recoverForeign(owner: String, now: Long): Int

    /** Ставит в очередь все отложенные задачи. */
    @Query(
        "UPDATE finishing_jobs SET waits_for_recording = 0 WHERE waits_for_recording = 1"
    )
    abstract suspend fun releaseDeferred(): Int

    @Query(
        """
        UPDATE finishing_jobs
        SET    attempts = CASE WHEN next_step = :step THEN attempts + 1 ELSE 1 END,
               next_step = :step
        WHERE  session_id = :sessionId
        """
    )
    /**
     * Returns 0 when the session has no job row.
     */
    abstract suspend fun beginStep(sessionId: String, step: String): Int

    /** Возвращает выполняемую задачу в очередь. */
    @Query(
        "UPDATE finishing_jobs SET state = 'QUEUED' WHERE session_id = :sessionId AND state = 'RUNNING'"
    )
    /**
     * Only a RUNNING job goes back; queuedAt stays the same, so it keeps its old place.
     */
    abstract suspend fun requeue(sessionId: String)

    /** Возвращает задаче израсходованную попытку. */
    @Query(
        "UPDATE finishing_jobs SET attempts = MAX(attempts - 1, 0) WHERE session_id = :sessionId"
    )
    /**
     * The count never goes below zero: 3 becomes 2, and 0 stays 0.
     */
    abstract suspend fun giveBackAttempt(sessionId: String)
}
