/*
 * Stores finishing jobs keyed by session id, from the start of capture through queueing, claiming
 * and running steps.
 */
package com.lansavio.domain.finish

import com.lansavio.domain.usecase.finish.FinishStep
import kotlinx.coroutines.flow.Flow

interface FinishingJobRepository {

    suspend fun captureStarted(sessionId: String, owner: String, now: Long)

    suspend fun queue(
        sessionId: String,
        recognizerFailed: Boolean,
        now: Long,
    ): Boolean

    suspend fun requeue(sessionId: String)

    suspend fun get(sessionId: String): FinishingJob?

    suspend fun delete(sessionId: String)

    fun observeAll(): Flow<List<FinishingJob>>

    suspend fun claimNext(owner: String): FinishingJob?

    suspend fun beginStep(sessionId: String, step: FinishStep): Boolean

    suspend fun defer(sessionId: String)

    suspend fun giveBackAttempt(sessionId: String)

    suspend fun releaseDeferred(): Int

    /**
     * By default this queues nothing and returns false, so an implementation must override it to
     * support redo.
     */
    suspend fun queueRedo(
        sessionId: String,
        now: Long,
    ): Boolean = false

    /**
     * By default this releases every deferred job, not only this session's, and returns true if at
     * least one was released.
     */
    suspend fun releaseDeferred(sessionId: String): Boolean = releaseDeferred() > 0

    suspend fun recoverForeign(owner: String, now: Long): Int
}
