package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.repository.ReaderNotLoadedException
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishStep
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Runs the finishing queue.
 */
@Singleton
class RecordingFinisher @Inject constructor(
    private val finishRecording: FinishRecordingUseCase,
    private val transcriptionRepository: TranscriptionRepository,
    private val fileDeleter: SessionFileDeleter,
    private val startLoadPoint: StartLoadPoint,
    private val readerGate: ReaderGate,
    private val readerWatch: ReaderWatch,
    private val processSession: ProcessSession,
    private val jobs: FinishingJobRepository,
    private val serviceStarter: ServiceStarter,
    private val jobNotifier: FinishingJobNotifier,
    private val discardIsFinishedUseCase: DiscardIsFinishedUseCase,
    private val finishingHeld: FinishingHeld,
    private val intervalRanges: IntervalRanges,
    private val fileLocations: FileLocations,
    private val completionNotifier: CompletionNotifier,
    private val modelNames: ModelNames,
    private val log: FinisherLog,
    private val runOrderGuard: () -> RunOrderGuard,
    private val appScope: CoroutineScope,
    private val now: () -> Long,
) : FinishingQueue {

    /** Until when finishing pauses after the reader couldn't load, or `null`. */
    @Volatile
    private var memoryPauseUntil: Long? = null

    /** Failures per session id, counted against the one retry a job gets. */
    private val failures = ConcurrentHashMap<String, Int>()

    /** How often the reader couldn't load, per session id. */
    private val memoryStops = ConcurrentHashMap<String, Int>()

    /**
     * Keyed by session id; cleared when the job ends.
     */
    private val wakeJobCuts = ConcurrentHashMap<String, Pair<FinishStep, Int>>()

    private val readingCrashed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Sessions whose finishing waits for a model, with what they wait for. */
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())

    /** Stores whether the session is to be made again; a failure is only logged. */
    private suspend fun noteRedoDue(sessionId: String, due: Boolean) {
        try {
            // A failed Result is only logged here; an exception the call throws is handled by the
            // catches below.
            transcriptionRepository.noteRedoDue(sessionId, due).exceptionOrNull()?.let {
                log.warn("Finishing could not store whether $sessionId is to be made again", it)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine still stops it; only other
            // exceptions are logged and swallowed.
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not store whether $sessionId is to be made again", e)
        }
    }

    /** Deletes the job and clears everything kept for the session, then releases it. */
    private suspend fun endJob(sessionId: String) {
        // The job is deleted first, then every per-session map is cleared, and the session is
        // released last.
        jobs.delete(sessionId)
        failures.remove(sessionId)
        memoryStops.remove(sessionId)
        wakeJobCuts.remove(sessionId)
        readingCrashed.remove(sessionId)
        waitingForModel.update { it - sessionId }
        release(sessionId)
    }

    /**
     * Settles a failed finishing: the first failure re-queues the job. A
     * repeated [Error] ends the job with what it made; any other repeated
     * failure puts the job aside until the next start.
     */
    private suspend fun settleFailed(sessionId: String, cause: Throwable) {
        // Counts from 1, so the first failure gives 1 and is re-queued, and the second gives 2 and
        // settles the job.
        val attempts = failures.merge(sessionId, 1, Int::plus)!!
        if (attempts < 2) {
            jobs.requeue(sessionId)
            log.info("Finishing of $sessionId runs once more")
            return
        }
        // Only a repeated Error ends the job and keeps its output; any other repeated failure is
        // put aside.
        if (cause is Error) {
            endJob(sessionId)
            log.warn("Finishing of $sessionId failed again on ${cause::class.java.simpleName}; its job ends with what it made")
            return
        }
        putAside(sessionId)
        log.warn("Finishing of $sessionId failed again; its job waits for the next start")
    }

    /**
     * Parks the job until what it waits for is there: the attempt is given
     * back and the job deferred. Always returns `true`.
     */
    private suspend fun settleWaitsForModel(sessionId: String, step: FinishStep, waits: Waits): Boolean {
        // Marked as waiting before the step begins; undone just below if the job is gone.
        waitingForModel.update { it + (sessionId to waits) }
        // false when the job no longer exists
        val alive = jobs.beginStep(sessionId, step)
        if (!alive) {
            waitingForModel.update { it - sessionId }
            release(sessionId)
            log.info("Finishing of $sessionId stopped: its job is gone")
            // Returns true here as well, so the caller treats a vanished job as handled.
            return true
        }
        // Waiting for a model gives back the attempt, so it never counts as a failure.
        jobs.giveBackAttempt(sessionId)
        jobs.defer(sessionId)
        release(sessionId)
        log.info("Finishing of $sessionId waits for ${waitedFor(waits)} at $step")
        return true
    }

    /**
     * Settles a finishing the reader couldn't load for: the attempt is given
     * back; after three such stops the job is put aside until the next start,
     * otherwise it is re-queued and finishing pauses for a minute. Always
     * returns `false`.
     */
    private suspend fun settleLoadStopped(
        sessionId: String,
        step: FinishStep,
        why: ReaderNotLoadedException.Why? = null,
    ): Boolean {
        // Given back first, so a load stop never uses up the job's attempt.
        jobs.giveBackAttempt(sessionId)
        // Counted per session across attempts: stops 1 and 2 re-queue and pause, and the third
        // puts the job aside.
        val stops = memoryStops.merge(sessionId, 1, Int::plus)!!
        if (stops >= 3) {
            putAside(sessionId)
            val beside = why?.let { "$stops times, the reader held off by ${besideWhat(it)}" }
                ?: "for want of memory $stops times"
            log.warn("Finishing of $sessionId stopped at $step $beside; its job waits for the next start")
            return false
        }
        jobs.requeue(sessionId)
        // Pauses all finishing, not just this session: with now() at 1_000_000 ms, it resumes at
        // 1_060_000.
        memoryPauseUntil = now() + 60_000L
        val cause = why?.let { "the reader can't load beside ${besideWhat(it)} now" }
            ?: "the phone stayed short of memory as the model loaded"
        log.info("Finishing of $sessionId stopped at $step: $cause; it runs again in 60 s")
        return false
    }

    /** Names what the reader couldn't load beside. */
    private fun besideWhat(why: ReaderNotLoadedException.Why): String = when (why) {
        ReaderNotLoadedException.Why.SPEECH_MODEL -> "the speech model"
        ReaderNotLoadedException.Why.AI_MODEL -> "the AI model"
        ReaderNotLoadedException.Why.CAPTURE -> "a capture"
        ReaderNotLoadedException.Why.NOT_ON_PHONE -> "files that aren't whole"
    }

    private fun unreadWhy(why: FinishRecordingUseCase.Outcome.Unread.Why): String = when (why) {
        FinishRecordingUseCase.Outcome.Unread.Why.NO_READER -> "the reader isn't on the phone and isn't coming"
        FinishRecordingUseCase.Outcome.Unread.Why.NOT_READ -> "the reader failed"
        FinishRecordingUseCase.Outcome.Unread.Why.SKIPPED -> "its Reading step was skipped, and lines were never read"
    }
}
