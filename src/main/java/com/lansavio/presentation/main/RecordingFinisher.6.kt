package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingJobState
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.ProcessingHolders
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.FinishStep
import dagger.Lazy
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

@Singleton
class RecordingFinisher @Inject constructor(
    internal val jobs: FinishingJobRepository,
    internal val controller: LlmProcessingServiceController,
    private val firstRun: Lazy<FirstRunCoordinator>,
    private val now: () -> Long,
) : FinishingQueue {
    @Volatile
    private var lastStartAt: Long? = null
    internal val log = FinisherLog()
    private val held: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val failures = ConcurrentHashMap<String, Int>()
    private val memoryStops = ConcurrentHashMap<String, Int>()
    private val wakeJobCuts = ConcurrentHashMap<String, Pair<FinishStep, Int>>()
    private val readingCrashed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val setAside = MutableStateFlow<Set<String>>(emptySet())
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())
    private val underWakeJob = MutableStateFlow(false)
    private val wakeDone = AtomicReference<(() -> Unit)?>(null)
    internal val live = MutableStateFlow<Live?>(null)

    private suspend fun queuedJobs(): List<FinishingJob> {
        return jobs.observeAll().first().filter { job -> job.state == FinishingJobState.QUEUED }
    }

    private fun hold(sessionId: String) {
        held.add(sessionId)
        lastStartAt = now()
        controller.startProcessing(ProcessingHolders.finishing(sessionId))
    }

    private fun release(sessionId: String) {
        // Only a session that actually held processing stops it, so calling release twice, or from
        // putAside after an earlier release, never stops it a second time.
        if (held.remove(sessionId)) {
            controller.stopProcessing(ProcessingHolders.finishing(sessionId))
        }
    }

    private fun putAside(sessionId: String) {
        setAside.update { it + sessionId }
        waitingForModel.update { it - sessionId }
        release(sessionId)
    }

    /**
     * Clears the counters but keeps any holder, which release handles.
     */
    private fun takeBack(sessionId: String) {
        failures.remove(sessionId)
        memoryStops.remove(sessionId)
        wakeJobCuts.remove(sessionId)
        readingCrashed.remove(sessionId)
        setAside.update { it - sessionId }
        waitingForModel.update { it - sessionId }
    }

    private fun tellRecordingSaved(sessionId: String) {
        try {
            firstRun.get().recordingSaved()
        } catch (error: Exception) {
            log.warn("Finishing could not tell the first run that $sessionId is saved", error)
        }
    }

    internal suspend fun releaseHoldersOfGoneJobs(queuedJobs: List<FinishingJob>) {
        // Iterates over a copy, because release removes entries from held.
        for (sessionId in held.toList()) {
            if (queuedJobs.none { job -> job.sessionId == sessionId } && isGone(sessionId)) {
                release(sessionId)
            }
        }
        // Reads one immutable snapshot, so the updates inside the loop do not disturb it.
        for (sessionId in waitingForModel.value.keys) {
            if (queuedJobs.none { job -> job.sessionId == sessionId } && isGone(sessionId)) {
                waitingForModel.update { it - sessionId }
            }
        }
    }

    private suspend fun isGone(sessionId: String): Boolean {
        return try {
            jobs.get(sessionId) == null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    private fun finishWakeJob() {
        underWakeJob.value = false
        // getAndSet clears the callback first, so it runs at most once even if the wake job is
        // finished twice.
        wakeDone.getAndSet(null)?.invoke()
    }

    private fun updateLive(sessionId: String, change: (Live) -> Live) {
        // A change for another session, or with no live state, leaves the state unchanged.
        live.update { state -> if (state != null && state.sessionId == sessionId) change(state) else state }
    }

    private suspend fun drainSafely() {
        try {
            drain()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // The queue stays as it is; the next hand-off or the next start takes it up.
            held.toList().forEach { sessionId -> release(sessionId) }
            finishWakeJob()
            log.warn(
                "Finishing stopped on an error; the queue is taken up again at the next hand-off or start",
                error,
            )
        }
    }
}
