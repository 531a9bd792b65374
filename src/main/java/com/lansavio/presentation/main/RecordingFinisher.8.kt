package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishStep
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Runs the finishing of recordings and settles each finishing job once its run ends.
 */
@Singleton
class RecordingFinisher @Inject constructor(
    private val jobs: FinishingJobRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val now: () -> Long,
    private val log: FinisherLog,
) : FinishingQueue {

    /** The session of the capture that was running when the last finishing was deferred, if any. */
    @Volatile private var deferredUnder: String? = null

    /** The step and count each woken session's job is cut at. */
    private val wakeJobCuts = ConcurrentHashMap<String, Pair<FinishStep, Int>>()

    /** The sessions whose Reader crashed while reading them; a skipped backfill of one of them counts twice. */
    private val readingCrashed = mutableSetOf<String>()

    /** What each session that waits for the model is waiting on. */
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())

    /**
     * Settles a session whose finishing job has ended. Returns false when the
     * job goes back to the queue to run again, true when it is settled.
     */
    private suspend fun settle(sessionId: String, end: JobEnd): Boolean {
        return when (end) {
            is JobEnd.Done -> {
                val outcome = end.outcome
                // A recovered run that kept the recording says it was saved, but only when the
                // session has words.
                if (end.recovered && outcome != FinishRecordingUseCase.Outcome.Discarded) {
                    if (hasWords(sessionId)) {
                        tellRecordingSaved(sessionId)
                    }
                }
                // These outcomes return before endJob, so their job stays open; Unread and the
                // rest fall through and end it.
                when (outcome) {
                    is FinishRecordingUseCase.Outcome.WaitsForModel ->
                        return settleWaitsForModel(sessionId, outcome.step, Waits(end.noNotes, outcome.reader))
                    is FinishRecordingUseCase.Outcome.Deferred -> {
                        // The attempt is given back first, so a deferral does not use up one of
                        // the job's attempts.
                        jobs.giveBackAttempt(sessionId)
                        jobs.defer(sessionId)
                        // Null when no capture is live.
                        deferredUnder = liveCapture(sessionId = sessionId)?.sessionId
                        log.info("Finishing deferred $sessionId at ${outcome.step}: ${reasonOf(outcome, end.redo)}")
                        return false
                    }
                    is FinishRecordingUseCase.Outcome.LoadStopped ->
                        return settleLoadStopped(sessionId, outcome.step)
                    is FinishRecordingUseCase.Outcome.ReaderHeldOff ->
                        return settleLoadStopped(sessionId, outcome.step, outcome.why)
                    is FinishRecordingUseCase.Outcome.Unread -> {
                        // An unread recording still ends its job, but it is marked so its AI steps
                        // are redone later.
                        log.info("Finishing $sessionId without its AI steps: ${unreadWhy(outcome.why)}")
                        countBackfillFailure(sessionId, outcome.why)
                        noteRedoDue(sessionId, true)
                    }
                    else -> Unit
                }
                if (end.redo) {
                    settleRedo(sessionId, outcome)
                }
                endJob(sessionId)
                log.info("Finishing done $sessionId in ${now() - end.startedAt} ms: $outcome")
                // A redo that finishes stays silent; only a first finish announces its notes.
                if (outcome == FinishRecordingUseCase.Outcome.Finished && !end.redo) {
                    announceNotes(sessionId)
                }
                true
            }
            // Nothing is cleaned up here; the run simply counts as settled.
            JobEnd.Cancelled -> true
            JobEnd.Gone -> {
                // The job no longer exists, so its cut, its model wait and its hold are dropped
                // with it.
                wakeJobCuts.remove(sessionId)
                waitingForModel.update { it - sessionId }
                release(sessionId)
                log.info("Finishing of $sessionId stopped: its job is gone")
                true
            }
            JobEnd.KeepAliveLost -> {
                // Like a deferral, the lost run gives back its attempt before the step is queued
                // again.
                jobs.giveBackAttempt(sessionId)
                jobs.requeue(sessionId)
                log.info("Finishing of $sessionId stopped for want of a keep-alive; its step runs again")
                false
            }
            is JobEnd.Failed -> {
                settleFailed(sessionId, end.cause)
                true
            }
        }
    }

    /** Counts a recording finished without its AI steps as a failed backfill, unless there was no Reader at all. */
    private suspend fun countBackfillFailure(sessionId: String, why: FinishRecordingUseCase.Outcome.Unread.Why) {
        // The crash mark is removed on every path, even NO_READER, so it never carries over to a
        // later run.
        val crashed = readingCrashed.remove(sessionId)
        val failures = when (why) {
            FinishRecordingUseCase.Outcome.Unread.Why.NO_READER -> return
            FinishRecordingUseCase.Outcome.Unread.Why.NOT_READ -> 1
            // A skip after a Reader crash counts as 2 failures; any other skip or unread counts as
            // 1.
            FinishRecordingUseCase.Outcome.Unread.Why.SKIPPED -> if (crashed) 2 else 1
        }
        countBackfillFailures(sessionId, failures)
    }

    /** Adds failures to the session's backfill count; a failure to count is only logged. */
    private suspend fun countBackfillFailures(sessionId: String, failures: Int) {
        try {
            // A failed Result is only logged, the same as a thrown error.
            transcriptionRepository.noteBackfillFailed(sessionId, failures).onFailure {
                log.warn("Finishing could not count the backfill of $sessionId that failed", it)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged away as a counting failure.
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not count the backfill of $sessionId that failed", e)
        }
    }

    /**
     * Finished clears the due redo; NotesFailed counts one more backfill failure.
     */
    private suspend fun settleRedo(sessionId: String, outcome: FinishRecordingUseCase.Outcome) {
        when (outcome) {
            FinishRecordingUseCase.Outcome.Finished -> noteRedoDue(sessionId, false)
            FinishRecordingUseCase.Outcome.NotesFailed -> countBackfillFailures(sessionId, 1)
            else -> Unit
        }
    }
}
