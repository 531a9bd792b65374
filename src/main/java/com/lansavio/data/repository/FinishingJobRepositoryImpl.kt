package com.lansavio.data.repository

import com.lansavio.data.database.dao.FinishingJobDao
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.usecase.finish.FinishStep
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Bound to [FinishingJobRepository]. A thin mapper over [FinishingJobDao] that
 * translates entities to domain objects via `FinishingJobEntity.toDomain()`.
 */
class FinishingJobRepositoryImpl @Inject constructor(
    private val dao: FinishingJobDao,
) : FinishingJobRepository {

    /**
     * Each DAO emission is mapped to domain objects first, and an emission whose list equals the
     * previous one is then dropped.
     */
    override fun observeAll(): Flow<List<FinishingJob>> =
        dao.observeAll().map { jobs -> jobs.map { it.toDomain() } }.distinctUntilChanged()

    /**
     * A missing row stays null.
     */
    override suspend fun get(sessionId: String): FinishingJob? =
        dao.get(sessionId)?.toDomain()

    override suspend fun captureStarted(
        sessionId: String,
        owner: String,
        now: Long,
    ) = dao.captureStarted(sessionId, owner, now)

    override suspend fun queue(sessionId: String, recognizerFailed: Boolean, now: Long): Boolean =
        dao.queue(sessionId, recognizerFailed, now)

    override suspend fun recoverForeign(owner: String, now: Long): Int =
        dao.recoverForeign(owner, now)

    override suspend fun claimNext(owner: String): FinishingJob? =
        dao.claimNext(owner)?.toDomain()

    /**
     * The step is passed to the DAO by its enum constant name, so renaming a FinishStep constant
     * changes that string. The result is true only when the DAO reports at least one updated row.
     */
    override suspend fun beginStep(sessionId: String, step: FinishStep): Boolean =
        dao.beginStep(sessionId, step.name) > 0

    override suspend fun giveBackAttempt(sessionId: String) = dao.giveBackAttempt(sessionId)

    override suspend fun requeue(sessionId: String) = dao.requeue(sessionId)

    override suspend fun defer(sessionId: String) = dao.defer(sessionId)

    /**
     * Returns the DAO's count of released jobs unchanged.
     */
    override suspend fun releaseDeferred(): Int = dao.releaseDeferred()

    /**
     * Same count-to-boolean conversion as beginStep, but through a separate per-session DAO
     * method.
     */
    override suspend fun releaseDeferred(sessionId: String): Boolean =
        dao.releaseDeferredJob(sessionId) > 0

    // Redo restarts the job from the reading step.
    override suspend fun queueRedo(sessionId: String, now: Long): Boolean =
        dao.queueRedo(sessionId, "Reading", now)

    override suspend fun delete(sessionId: String) = dao.delete(sessionId)
}
