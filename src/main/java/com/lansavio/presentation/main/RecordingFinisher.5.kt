package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingJobState
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.FinishStep
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class RecordingFinisher @Inject constructor(
    private val jobs: FinishingJobRepository,
    private val controller: LlmProcessingServiceController,
) : FinishingQueue {

    /** Recorded on the jobs this instance claims. */
    private val owner: String = UUID.randomUUID().toString()

    private val now: () -> Long = { System.currentTimeMillis() }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val log = FinisherLog()

    private val held = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val kicks = Channel<Unit>(Channel.CONFLATED)

    private val resumed = AtomicBoolean(false)

    private val resumedForeground = AtomicBoolean(false)

    /** Per session: the step the wake job last cut off and how often in a row. */
    private val wakeJobCuts = ConcurrentHashMap<String, Pair<FinishStep, Int>>()

    private val setAside = MutableStateFlow<Set<String>>(emptySet())

    private val underWakeJob = MutableStateFlow(false)

    private val wakeDone = AtomicReference<(() -> Unit)?>(null)

    @Volatile
    private var graceFrom: Long? = null

    @Volatile
    private var running: Running? = null

    @Volatile
    private var takeUp: Deferred<Unit>? = null

    @Volatile
    private var waitingForCapture: Boolean = false

    /** Why the running work stops. */
    private enum class Stop { CANCEL, KEEP_ALIVE, GONE, FAILED, CAPTURE }

    /**
     * Once queueRedo has succeeded, the hold and the kick still run when the caller is cancelled.
     * A failed queueRedo returns false and changes nothing.
     */
    override suspend fun redo(sessionId: String): Boolean = withContext(NonCancellable) {
        val queued = try {
            jobs.queueRedo(sessionId, now())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not queue $sessionId again", e)
            false
        }
        if (queued) {
            takeBack(sessionId)
            graceFrom = now()
            hold(sessionId)
            log.info("Finishing queued $sessionId again from its Reading step, to be made again over its readings")
            kick()
        }
        queued
    }

    override suspend fun cancel(sessionId: String) {
        withContext(NonCancellable) {
            val running = running?.takeIf { it.job.sessionId == sessionId }
            if (running != null) {
                // The reason is set before cancelling, so it is in place when the work stops.
                running.stop = Stop.CANCEL
                // Joining before the delete keeps the work from still running once its job is gone
                // from the repository.
                running.work.cancelAndJoin()
            }
            try {
                jobs.delete(sessionId)
                takeBack(sessionId)
            } catch (e: Exception) {
                log.warn("Finishing could not delete the job of $sessionId", e)
            }
            // Runs even when the delete fails, so the session is never left held.
            release(sessionId)
            if (running != null) log.info("Finishing of $sessionId cancelled")
        }
    }

    override fun skipBetterTranscript(sessionId: String) {
        val running = running ?: return
        if (running.job.sessionId != sessionId) return
        val transcript = running.transcript ?: return
        // The live state shows the skip before the transcript step is told to skip.
        updateLive(sessionId) { current -> current.copy(transcript = current.transcript?.copy(skipped = true)) }
        transcript.skip()
    }

    override fun resume(mayStartForeground: Boolean) {
        // Each of the two flags flips once. So resume(false) and then resume(true) launch twice,
        // and the second launch carries no take-up signal. Any further call returns here.
        val first = resumed.compareAndSet(false, true)
        val holds = mayStartForeground && resumedForeground.compareAndSet(false, true)
        if (!first && !holds) return
        // Only the first resume hands out a take-up signal.
        val takenUp = if (first) CompletableDeferred<Unit>().also { takeUp = it } else null
        scope.launch { resumeFinishing(takenUp, mayStartForeground = holds) }
    }

    override fun runUnderWakeJob(done: () -> Unit) {
        wakeDone.set(done)
        underWakeJob.value = true
        log.info("Finishing runs under the wake job")
        // While waiting for a capture there is nothing to work, so the wake job ends at once.
        if (waitingForCapture) {
            finishWakeJob()
        } else {
            kick()
        }
    }

    override fun wakeJobStopped() {
        wakeDone.set(null)
        underWakeJob.value = false
        // While protected, the work keeps running after the wake job stops.
        if (controller.protected.value) return
        val run = running ?: return
        // Only counted runs are cut and have the cut recorded.
        if (!run.counted) return
        val step = run.step
        if (step != null) {
            countCut(run.job.sessionId, step)
        }
        run.stop = Stop.KEEP_ALIVE
        run.work.cancel()
    }

    /** Counts the cuts of the same step in a row; another step starts again at one. */
    private fun countCut(sessionId: String, step: FinishStep) {
        // For example, step A cut twice in a row gives (A, 2), and a following cut of step B gives
        // (B, 1).
        wakeJobCuts.merge(sessionId, step to 1) { before, _ ->
            step to if (before.first == step) before.second + 1 else 1
        }
    }

    internal fun kick() {
        // The channel is conflated, so kicks sent before one is taken count as one.
        kicks.trySend(Unit)
    }

    internal suspend fun takeUpForeign() {
        jobs.recoverForeign(owner, now())
        val open = queuedJobs()
        if (open.isNotEmpty()) {
            log.info("Finishing resumed ${open.size} (recovered ${open.count { it.recovered }})")
            graceFrom = now()
        }
    }

    /** Holds every job still to be finished here and returns how many there were. */
    internal suspend fun holdUnfinished(): Int {
        val open = jobs.observeAll().first()
            .filter { job ->
                job.sessionId !in held && when (job.state) {
                    FinishingJobState.QUEUED -> true
                    FinishingJobState.RUNNING -> job.owner == owner && job.sessionId !in setAside.value
                    FinishingJobState.CAPTURING -> false
                }
            }
        open.forEach { job ->
            hold(job.sessionId)
            // A job gone from the repository meanwhile is released again.
            if (jobs.get(job.sessionId) == null) release(job.sessionId)
        }
        // The count includes jobs released again just above.
        return open.size
    }
}
