package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.FinishingWake
import com.lansavio.presentation.ai.AiWorkGate
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class RecordingFinisher @Inject constructor(
    internal val jobs: FinishingJobRepository,
    private val gate: AiWorkGate,
    private val wake: FinishingWake,
    internal val log: FinisherLog,
) : FinishingQueue {

    @Volatile
    internal var takeUp: Deferred<Unit>? = null

    private val owner: String = ""

    // Sessions that wait for the model to come in, by session id.
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())

    private suspend fun drain() {
        // A take-up still running ends before the queue is drained.
        takeUp?.await()
        var modelUsed = false
        goOnWithWaitingIfModelIn()
        while (true) {
            val queue = queuedJobs()
            if (queue.isEmpty()) break
            // Nothing to run while every queued session only waits for the model.
            if (queue.all { waitingForModel.value.containsKey(it.sessionId) }) break
            // When every queued job still waits for its recording, the drain waits for capture to
            // end without entering the gate.
            if (queue.all { it.waitsForRecording }) {
                awaitNoCapture()
            } else {
                awaitKeepAlive()
                awaitMemoryPause()
                gate.enter("finisher")
                try {
                    runQueue()
                } finally {
                    // The gate is left even when the drain is cancelled.
                    withContext(NonCancellable) { gate.leave("finisher") }
                }
                // Set only after runQueue returns normally, so the release line below is logged
                // only when a pass through the gate finished.
                modelUsed = true
            }
            goOnWithWaitingIfModelIn()
        }
        if (modelUsed) {
            log.info("Finishing queue empty, model released")
        }
        finishWakeJob()
        wake.cancel()
    }

    private suspend fun runQueue() {
        while (true) {
            goOnWithDeferredIfOver()
            val job = jobs.claimNext(owner) ?: return
            val end = runJob(job)
            val goOn = try {
                settle(job.sessionId, end)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // The job is put aside for the next start and the queue goes on.
                log.warn("Finishing could not store how ${job.sessionId} ended; its job waits for the next start", cause)
                putAside(job.sessionId)
                true
            }
            // A false from settle ends this pass; drain then reads the queue again.
            if (!goOn) return
        }
    }

}
