/*
 * Runs stored finishing jobs one at a time in the background and settles each once its run ends.
 * Hand-offs, redos and capture starts change the stored jobs and the in-memory holds, and every
 * change of the stored rows or of the set of shown phases sends a kick. A single collector of the
 * conflated kick channel drains the queue, so drains never overlap. Each drain waits for a
 * keep-alive, a memory pause and the AI gate, then claims jobs and runs them through the finishing
 * use case. Why a run was stopped is written on its Running and turned into a JobEnd, which settle
 * maps onto repository writes and counters. The statuses flow combines the stored rows, the live
 * progress, the set-aside jobs and the model waits for display.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.finish.FinishingWake
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.model.ThermalThrottle
import com.lansavio.domain.monitor.DeviceMemory
import com.lansavio.domain.reading.ReaderAvailability
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.domain.usecase.transcription.UpdateSessionDurationUseCase
import com.lansavio.presentation.ai.AiWorkGate
import dagger.Lazy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlin.math.min
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import com.lansavio.domain.finish.FinishingJobState
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import com.lansavio.domain.finish.ProcessingHolders
import kotlinx.coroutines.flow.update
import com.lansavio.domain.repository.ReaderNotLoadedException
import com.lansavio.domain.reading.ReaderStatus
import com.lansavio.domain.model.AppSettings
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import com.lansavio.domain.finish.TranscriptProgress
import com.lansavio.domain.usecase.finish.ReadingStep
import kotlin.Pair
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import com.lansavio.domain.model.CaptureState
import kotlinx.coroutines.withTimeoutOrNull
import com.lansavio.domain.repository.NotEnoughMemoryException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import com.lansavio.domain.finish.FinishingStatus.Phase.RUNNING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_MODEL
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_RECORDING
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.usecase.finish.BetterTranscript
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.stt.SpeechModelChoice
import com.lansavio.domain.usecase.finish.BetterTranscriptRun
import com.lansavio.domain.usecase.finish.ReadingRun


/**
 * Finishes queued recordings in the background.
 *
 * Runs the finishing queue.
 *
 * Runs the finishing of recordings and settles each finishing job once its run ends.
 *
 * One shared instance, so every injection point sees the same queue and the same live state.
 */
@Singleton
class RecordingFinisher @Inject constructor(
    private val finishRecording: FinishRecordingUseCase,
    internal val jobs: FinishingJobRepository,
    private val gate: AiWorkGate,
    internal val controller: LlmProcessingServiceController,
    private val wake: FinishingWake,
    activeRecorder: ActiveRecorder,
    internal val stt: SttRepository,
    internal val llm: LlmRepository,
    private val memory: DeviceMemory,
    internal val settingsRepository: SettingsRepository,
    internal val modelPaths: AiModelPaths,
    private val transcriptionRepository: TranscriptionRepository,
    private val audioRepository: RecordingAudioRepository,
    private val updateSessionDuration: UpdateSessionDurationUseCase,
    private val firstRun: Lazy<FirstRunCoordinator>,
    private val reader: ReaderAvailability,
    private val notesReady: NotesReadyCue,
) : FinishingQueue {

    /** Recorded on the jobs this instance claims. */
    private val owner: String = UUID.randomUUID().toString()

    /**
     * Wall-clock milliseconds; every grace period, pause, deadline and logged duration in this
     * class is measured against this one clock.
     */
    private val now: () -> Long = { System.currentTimeMillis() }

    /**
     * The SupervisorJob keeps one failing child, such as a collector started in init, from
     * cancelling the scope and with it every other collector and drain.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val log: FinisherLog = FinisherLog.Logcat

    /**
     * The snapshot of the capture the recorder currently runs, or null when none; liveCapture,
     * isOpening and the waits below all read or watch it.
     */
    internal val recorder: StateFlow<ActiveRecorder.Snapshot?> = activeRecorder.current

    /**
     * Cold flow: each collection emits at once and then once every 30 s, so the timer runs only
     * while kickWhenModelMayBeIn collects it, which is only while some session waits for a model.
     */
    private val modelRechecks: Flow<Unit> = flow {
        while (true) {
            emit(Unit)
            delay(MODEL_RECHECK_MS)
        }
    }

    /**
     * Progress of the job being run, or null between runs; runJob sets it when a run starts and
     * clears it in its finally block, and statuses reads it.
     */
    internal val live = MutableStateFlow<Live?>(null)

    companion object {
        private const val BYTES_PER_MB = 1_048_576L
        const val CAPTURE_OPENING_WAIT_MS = 10_000L
        const val HAND_OFF_GRACE_MS = 3_000L
        const val KEEP_ALIVE_WAIT_MS = 5_000L
        const val MAX_MEMORY_STOPS = 3
        const val MAX_RUN_FAILURES = 2
        const val MAX_STEP_BEGINS = 2
        const val MAX_WAKE_JOB_CUTS = 2
        const val MEMORY_PAUSE_MS = 60_000L
        const val MODEL_RECHECK_MS = 30_000L
        private const val MS_PER_SECOND = 1_000L
        private const val QUEUE_READ_RETRY_DOUBLINGS = 6L
        const val QUEUE_READ_RETRY_MAX_MS = 60_000L
        const val QUEUE_READ_RETRY_MS = 1_000L
        const val SPEECH_MODEL_FREE_WAIT_MS = 5_000L
        const val WAKE_JOB_SETTLE_MS = 1_000L

        // Upper bound of awaitSpeechModelFreed's wait before the step goes on with the speech
        // model still loaded.
        const val FreeSpeechModelTimeoutMs = 5_000L

        // How long after lastStartAt awaitKeepAlive waits quietly for a keep-alive before it
        // schedules the wake job.
        const val KeptAliveHoldMs = 5_000L

        /** How long to wait for a keep-alive when no capture start is known. */
        const val KeptAliveNoStartMs = 1_000L

        /** Bytes in a megabyte. */
        const val BytesPerMegabyte = 1L shl 20
    }

    /**
     * The capture a Deferred outcome yielded to; awaitedCapture prefers it over whatever capture
     * is live now, and goOnWithDeferred clears it.
     */
    @Volatile private var deferredFor: String? = null

    /**
     * Set on hand-off, redo and take-up; awaitCaptureOpened sleeps until 3 s after it before a
     * step that may load a model, giving a new capture time to open first.
     */
    @Volatile private var graceFrom: Long? = null

    /**
     * The session just handed off; while its own snapshot still reads SAVING, liveCapture does not
     * count it as a competing capture. A new capture start of that session clears it.
     */
    @Volatile private var lastHandedOff: String? = null

    /**
     * Updated by every hold; awaitKeepAlive measures its quiet wait from this moment.
     */
    @Volatile private var lastStartAt: Long? = null

    /**
     * Set by settleLoadStopped to now plus 60 s; awaitMemoryPause sleeps until then before the
     * next run and clears it.
     */
    @Volatile private var memoryPauseUntil: Long? = null

    /**
     * The job being run, or null; written by runJob and read from other threads by cancel,
     * stopBeside, captureStarted, skipBetterTranscript and wakeJobStopped.
     */
    @Volatile private var running: Running? = null

    /**
     * Completed by ResumeWork after the first resume; drain awaits it, so foreign jobs are
     * recovered before the queue is read.
     */
    @Volatile internal var takeUp: Deferred<Unit>? = null

    /**
     * The opening that awaitCaptureOpened already waited 10 s for without it settling; the same
     * opening is not waited for a second time.
     */
    @Volatile private var waitedOut: Opening? = null

    /**
     * True only while awaitNoCapture parks; runUnderWakeJob then ends the wake job at once since
     * there is nothing to run.
     */
    @Volatile private var waitingForCapture: Boolean = false

    /**
     * Flips once, on the first resume; that resume alone hands out the take-up signal.
     */
    private val resumed = AtomicBoolean(false)

    /**
     * Flips once, on the first resume allowed to start in the foreground, so that resume runs even
     * after an earlier one without it.
     */
    private val resumedForeground = AtomicBoolean(false)

    /**
     * Conflated: any number of kicks sent during a drain collapse into one pending signal, so the
     * consumer drains at most once more. awaitCaptureEndOrKick also receives from it, taking a
     * kick in place of the drain loop.
     */
    private val kicks = Channel<Unit>(Channel.CONFLATED)

    /** Job ids held for a screen-off recording. */
    private val held: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    /** The scheduled capture-start call per job. */
    private val captureStarts = ConcurrentHashMap<String, Job>()

    /** This process' reader failures per pending job. */
    private val failures = ConcurrentHashMap<String, Int>()

    /** This process' memory-guard stops per pending job. */
    private val memoryStops = ConcurrentHashMap<String, Int>()

    /** Per job, the step a wake job cut and how many times. */
    private val wakeJobCuts = ConcurrentHashMap<String, Pair<FinishStep, Int>>()

    /** What each job is waiting on. */
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())

    /**
     * True between runUnderWakeJob and the wake job's end; together with the controller's
     * protection it forms keptAlive.
     */
    private val underWakeJob = MutableStateFlow(false)

    /** Jobs set aside in memory, without changing the stored [FinishingJob]. */
    private val setAside = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Sessions whose Reading step was skipped after beginning twice; countBackfillFailure counts
     * such a skip as two failures and removes the mark.
     */
    private val readingCrashed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * The wake job's completion callback; getAndSet in finishWakeJob hands it out once, so it is
     * invoked at most once per runUnderWakeJob.
     */
    private val wakeDone = AtomicReference<(() -> Unit)?>(null)

    /**
     * One eager subscription to the stored jobs shared by the status, kick and gone-jobs
     * collectors; a replay of 1 gives each late collector the latest list.
     */
    private val rows: SharedFlow<List<FinishingJob>> =
        jobs.observeAll()
            // read errors are retried with an exponential backoff capped at 60 s.
            .retryWhen { cause, attempt ->
                val backoff = min(1_000L shl attempt.coerceAtMost(6).toInt(), 60_000L)
                // Backoff doubles per attempt: attempt 0 waits 1 000 ms, attempt 3 waits 8 000 ms,
                // and from attempt 6 on 64 000 ms is capped to 60 000 ms. Returning true retries
                // without limit.
                log.warn("Finishing queue could not be read; reading it again in $backoff ms", cause)
                delay(backoff)
                true
            }
            // new subscribers get the latest emission replayed.
            .shareIn(scope, SharingStarted.Eagerly, 1)

    // jobs set aside stay out of the reported statuses.
    override val statuses: StateFlow<List<FinishingStatus>> =
        combine(rows, live, setAside, waitingForModel) { all, state, aside, waiting ->
            statusesOf(all.filter { it.sessionId !in aside }, state, waiting)
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * True while any status is shown, that is, while some row is neither capturing nor set aside.
     */
    override val busy: StateFlow<Boolean> =
        statuses.map { it.isNotEmpty() }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Starts as Normal; after a read error the catch ends the upstream and the last value read
     * stays for good.
     */
    private val thermal: StateFlow<ThermalThrottle> =
        llm.thermalThrottleFlow
            .catch { log.warn("Thermal state could not be read", it) }
            .stateIn(scope, SharingStarted.Eagerly, ThermalThrottle.Normal)

    /**
     * A run may go on while either the foreground protection of the controller or the wake job
     * holds; keptAliveNow reads the same two values at once.
     */
    internal val keptAlive: Flow<Boolean> =
        combine(controller.protected, underWakeJob) { isProtected, wakeJob -> isProtected || wakeJob }

    /**
     * Wiring of the kick sources, the drain consumer and the notice and gone-job collectors; all
     * of them live in the scope.
     */
    init {
        // The only consumer of kicks outside awaitCaptureEndOrKick; because it drains inline, a
        // drain finishes before the next kick is taken.
        scope.launch { kicks.consumeEach { drainSafely() } }

        // Kicks when the set of shown phases changes, for example when the last WAITS_FOR_MODEL
        // row turns WAITING, but not on mere progress changes within a phase.
        scope.launch {
            statuses
                .map { statuses -> statuses.map { it.phase } }
                .map { stages -> stages.toSet() }
                .distinctUntilChanged()
                .collect { kicks.trySend(Unit) }
        }

        // Every new list of stored jobs kicks the drain, covering hand-offs queued from any
        // caller.
        scope.launch { rows.collect { kicks.trySend(Unit) } }

        // Watches for a model arriving while sessions wait for one; see kickWhenModelMayBeIn.
        scope.launch { kickWhenModelMayBeIn() }

        // The finishing notice follows how many recordings finish and the step that runs.
        scope.launch { RunningStepFlow(FilteredStatusFlow(statuses)).collect(FinishingProgressCollector(this@RecordingFinisher)) }

        // Holders of jobs that are gone from the queue are let go.
        scope.launch { rows.collect(GoneJobsCollector(this@RecordingFinisher)) }
    }


    // Why a running job was stopped.
    private enum class Stop {
        /**
         * Set by cancel; endOfStop turns it into Cancelled, which settle treats as already
         * handled.
         */
        CANCEL,
        /**
         * Set when the keep-alive is missing or the wake job ended; ends as KeepAliveLost, which
         * requeues the step.
         */
        KEEP_ALIVE,
        /**
         * Set when beginStep reports the job gone; ends as Gone.
         */
        GONE,
        /**
         * Set by stored when a repository write throws; the failure is kept on the run.
         */
        FAILED,
        /**
         * Set by stopForCapture; ends as a Deferred outcome at the run's step.
         */
        CAPTURE,
    }

    /** Stops the running job if [capture] is a live capture of another session. */
    internal fun stopBeside(capture: ActiveRecorder.Snapshot) {
        // Nothing is running, so there is nothing to stop.
        val run = running ?: return
        if (liveCapture(capture, besides = run.job.sessionId) != null) {
            // Only a capture of a different session stops the run; the run's own session capturing
            // is left alone here.
            stopForCapture(run)
        }
    }

    /**
     * Any reading in progress is stopped outright, while the whole work is cancelled only for a
     * redo whose current step has been counted and is not Reading, and only once, since a run with
     * a stop set keeps its first reason.
     */
    private fun stopForCapture(run: Running) {
        // The reading run stops itself; the job's work goes on and its outcome decides how it
        // settles.
        run.reading?.stop?.invoke()
        // counted is false while beforeStep waits, so a capture arriving during those waits does
        // not cancel the run; beforeStep checks for the capture itself afterwards.
        if (run.job.redo && run.counted && run.step != FinishStep.Reading && run.stop == null) {
            run.stop = Stop.CAPTURE
            run.work.cancel()
        }
    }

    /**
     * A run of another session yields first, then the capture start is stored; the caller returns
     * only once the store has finished.
     */
    override suspend fun captureStarted(sessionId: String) {
        running?.takeIf { it.job.sessionId != sessionId }?.let { stopForCapture(it) }

        // This session records again, so its SAVING snapshot must count as a live capture once
        // more.
        if (lastHandedOff == sessionId) lastHandedOff = null

        // Stored from the finisher's own scope; handOff waits for this write before queueing.
        val store = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED runs the store up to its first suspension right away, so it is
            // registered in captureStarts before this call can return and handOff can look it up;
            // living in the finisher's scope, it is not cancelled with the caller.
            storeCaptureStart(sessionId)
        }
        // handOff joins this job to keep the queue write after the capture write.
        captureStarts[sessionId] = store
        // The two-argument remove drops the entry only if it still is this job, so a newer start
        // of the same session keeps its own entry.
        store.invokeOnCompletion { captureStarts.remove(sessionId, store) }
        // The caller waits for the store even when it is being cancelled itself.
        withContext(NonCancellable) { store.join() }
    }

    /**
     * Records a capture of the session; an existing job of it in any state other than CAPTURING,
     * left from an earlier recording, is cancelled and deleted first.
     */
    private suspend fun storeCaptureStart(sessionId: String) {
        try {
            val job: FinishingJob? = jobs.get(sessionId)
            if (job != null && job.state != FinishingJobState.CAPTURING) {
                // cancel stops a run of this session, deletes its job and releases its hold.
                cancel(sessionId)
            }
            jobs.captureStarted(sessionId, owner, now())
            // Counters and set-aside marks of an earlier job of this session are cleared for the
            // new capture.
            takeBack(sessionId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A failed write is only logged; the capture goes on without a stored capture start.
            log.warn("Finishing could not store the capture of $sessionId", cause)
        }
    }

    /**
     * NonCancellable keeps a leaving screen from abandoning the hand-off between queueing and
     * holding.
     */
    override suspend fun handOff(sessionId: String, recognizerFailed: Boolean) {
        withContext(NonCancellable) {
            // The capture start must be stored before the job is queued.
            captureStarts[sessionId]?.join()

            // A write error counts as not queued and is logged rather than thrown to the caller.
            val queued = try {
                jobs.queue(sessionId, recognizerFailed, now())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                log.warn("Finishing could not queue $sessionId", cause)
                false
            }

            if (!queued) {
                log.warn("Finishing has no job for $sessionId: the recording is gone, or its job couldn't be written")
                // A hold taken earlier for this session, if any, is dropped since there is no job
                // to finish.
                release(sessionId)
                return@withContext
            }

            // Fresh counters for the new job; then the SAVING snapshot is ignored, a 3 s grace
            // starts, the keep-alive is held and the drain is kicked.
            takeBack(sessionId)
            lastHandedOff = sessionId
            graceFrom = now()
            hold(sessionId)
            log.info("Finishing queued $sessionId")
            tellRecordingSaved(sessionId)
            kick()
        }
    }

    /**
     * Queues the session again; a write error is logged and reported as false, and on success the
     * same clearing, grace and hold as a hand-off apply.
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

    /**
     * Stops a run of the session and deletes its job; runs under NonCancellable so the deletion
     * happens even if the caller is cancelled.
     */
    override suspend fun cancel(sessionId: String) {
        withContext(NonCancellable) {
            val running = running?.takeIf { it.job.sessionId == sessionId }
            if (running != null) {
                // The stop is set before cancelling, so runJob's catch maps the cancellation to
                // Cancelled and settle leaves the deleted job alone.
                running.stop = Stop.CANCEL
                running.work.cancelAndJoin()
            }
            try {
                // When delete throws, takeBack is skipped but the hold is still released below.
                jobs.delete(sessionId)
                takeBack(sessionId)
            } catch (e: Exception) {
                log.warn("Finishing could not delete the job of $sessionId", e)
            }
            release(sessionId)
            if (running != null) log.info("Finishing of $sessionId cancelled")
        }
    }

    /**
     * Only the running session with a better transcript in progress can be skipped; any other call
     * returns without effect.
     */
    override fun skipBetterTranscript(sessionId: String) {
        val running = running ?: return
        if (running.job.sessionId != sessionId) return
        val transcript = running.transcript ?: return
        // The shown progress marks the skip before the transcript run is told to skip.
        updateLive(sessionId) { current -> current.copy(transcript = current.transcript?.copy(skipping = true)) }
        transcript.skip()
    }

    /**
     * Example: resume(false) sets first and runs with a take-up signal; a later resume(true) finds
     * first false but holds true and runs again without one; every later call returns at once.
     */
    override fun resume(mayStartForeground: Boolean) {
        val first = resumed.compareAndSet(false, true)
        val holds = mayStartForeground && resumedForeground.compareAndSet(false, true)
        if (!first && !holds) return
        // Only the first resume hands out a take-up signal.
        val takenUp = if (first) CompletableDeferred<Unit>().also { takeUp = it } else null
        // ResumeWork is given the take-up signal to complete and whether this resume may start in
        // the foreground.
        scope.launch { ResumeWork(takenUp, this@RecordingFinisher, holds)() }
    }

    /**
     * Stores the callback before setting the flag, so a drain ending right after can hand it back
     * through finishWakeJob.
     */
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

    /**
     * Ends the wake job; if the foreground protection is off, a counted run loses its keep-alive
     * and is cancelled, its step counted as cut.
     */
    override fun wakeJobStopped() {
        wakeDone.set(null)
        underWakeJob.value = false
        // With the foreground protection still on, the run keeps its keep-alive and goes on.
        if (controller.protected.value) return
        val run = running ?: return
        // A run still waiting in beforeStep is not counted, so beforeStep's own keep-alive check
        // deals with it.
        if (!run.counted) return
        val step = run.step
        if (step != null) {
            countCut(run.job.sessionId, step)
        }
        // Ends as KeepAliveLost, which gives the attempt back and requeues the step.
        run.stop = Stop.KEEP_ALIVE
        run.work.cancel()
    }

    /** Counts the cuts of the same step in a row; another step starts again at one. */
    private fun countCut(sessionId: String, step: FinishStep) {
        // Example: cuts at Transcript, Transcript give (Transcript, 2); a cut at Notes then gives
        // (Notes, 1). runJob skips a step whose count has reached 2, unless it is Reading.
        wakeJobCuts.merge(sessionId, step to 1) { before, _ ->
            step to if (before.first == step) before.second + 1 else 1
        }
    }

    /**
     * trySend never suspends; on the conflated channel it always lands or merges into a pending
     * kick.
     */
    internal fun kick() {
        kicks.trySend(Unit)
    }

    /**
     * Recovers jobs claimed by other owners under this owner; when any queued job is found, the
     * grace period restarts so a new capture gets to open first.
     */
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
        // Queued jobs always count, running ones only when claimed by this instance and not set
        // aside, capturing ones never; sessions already held are skipped so no holder starts
        // twice.
        val open = jobs.observeAll().first()
            .filter { job ->
                job.sessionId !in held && when (job.state) {
                    FinishingJobState.QUEUED -> true
                    FinishingJobState.RUNNING -> job.owner == owner && job.sessionId !in setAside.value
                    FinishingJobState.CAPTURING -> false
                }
            }
        // Each is held first and then read again, so a job deleted in between does not keep its
        // holder.
        open.forEach { job ->
            hold(job.sessionId)
            // A job gone from the repository meanwhile is released again.
            if (jobs.get(job.sessionId) == null) release(job.sessionId)
        }
        return open.size
    }

    /**
     * A single read of the stored jobs, not a subscription; only the QUEUED ones are returned.
     */
    private suspend fun queuedJobs(): List<FinishingJob> {
        return jobs.observeAll().first().filter { job -> job.state == FinishingJobState.QUEUED }
    }

    /**
     * A session already held still starts the controller's holder again; lastStartAt moves forward
     * each time.
     */
    private fun hold(sessionId: String) {
        held.add(sessionId)
        lastStartAt = now()
        controller.startProcessing(ProcessingHolders.finishing(sessionId))
    }

    /**
     * The holder is stopped only when the set held the session, so repeated releases stop it at
     * most once per hold.
     */
    private fun release(sessionId: String) {
        if (held.remove(sessionId)) {
            controller.stopProcessing(ProcessingHolders.finishing(sessionId))
        }
    }

    /**
     * In-memory only: the stored job stays, the session leaves the statuses and its model wait,
     * and its keep-alive holder is released until takeBack or a new process.
     */
    private fun putAside(sessionId: String) {
        setAside.update { it + sessionId }
        waitingForModel.update { it - sessionId }
        release(sessionId)
    }

    /**
     * Undoes putAside and clears every per-session counter, giving the session a fresh start.
     */
    private fun takeBack(sessionId: String) {
        failures.remove(sessionId)
        memoryStops.remove(sessionId)
        wakeJobCuts.remove(sessionId)
        readingCrashed.remove(sessionId)
        setAside.update { it - sessionId }
        waitingForModel.update { it - sessionId }
    }

    /**
     * A failure of the first-run coordinator is logged and does not stop the hand-off.
     */
    private fun tellRecordingSaved(sessionId: String) {
        try {
            firstRun.get().recordingSaved()
        } catch (error: Exception) {
            log.warn("Finishing could not tell the first run that $sessionId is saved", error)
        }
    }

    /**
     * A held or waiting session missing from the given list is dropped only when the repository
     * confirms its job is gone; a failed read keeps it.
     */
    internal suspend fun releaseHoldersOfGoneJobs(queuedJobs: List<FinishingJob>) {
        for (sessionId in held.toList()) {
            if (queuedJobs.none { job -> job.sessionId == sessionId } && isGone(sessionId)) {
                release(sessionId)
            }
        }
        for (sessionId in waitingForModel.value.keys) {
            if (queuedJobs.none { job -> job.sessionId == sessionId } && isGone(sessionId)) {
                waitingForModel.update { it - sessionId }
            }
        }
    }

    /**
     * A read error counts as not gone, so nothing is released on doubt.
     */
    private suspend fun isGone(sessionId: String): Boolean {
        return try {
            jobs.get(sessionId) == null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Clears the flag and hands out the callback at most once; later calls find null and do
     * nothing.
     */
    private fun finishWakeJob() {
        underWakeJob.value = false
        wakeDone.getAndSet(null)?.invoke()
    }

    /**
     * The change applies only while the shown state belongs to this session, so a late callback of
     * an earlier run cannot overwrite a newer run's progress.
     */
    private fun updateLive(sessionId: String, change: (Live) -> Live) {
        live.update { state -> if (state != null && state.sessionId == sessionId) change(state) else state }
    }

    /**
     * Wraps drain so an error ends this drain only: cancellation is rethrown, anything else
     * releases every hold and ends the wake job while the stored queue stays.
     */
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

    /**
     * Drains until no queued job can run now: each pass either waits for a capture to end or runs
     * claimed jobs inside the AI gate, then releases sessions whose model wait is over.
     */
    private suspend fun drain() {
        // A take-up still running ends before the queue is drained.
        takeUp?.await()
        // Set once a pass entered the gate, only to log that the model is released.
        var modelUsed = false
        // Sessions whose model or reader is now in are released before the first read of the
        // queue.
        goOnWithWaitingIfModelIn()
        while (true) {
            // Read again each pass, since the passes below change jobs.
            val queue = queuedJobs()
            if (queue.isEmpty()) break
            // Nothing to run while every queued session only waits for the model.
            if (queue.all { waitingForModel.value.containsKey(it.sessionId) }) break
            // Every queued job is held back by a recording, so no gate or keep-alive is needed;
            // the loop only waits for that capture.
            if (queue.all { it.waitsForRecording }) {
                awaitNoCapture()
            } else {
                // Order matters: a keep-alive first, then what is left of a memory pause, then the
                // gate, so the gate is not held while waiting.
                awaitKeepAlive()
                awaitMemoryPause()
                gate.enter("finisher")
                try {
                    runQueue()
                } finally {
                    // The gate is left even when the drain is cancelled.
                    withContext(NonCancellable) { gate.exit("finisher") }
                }
                // The gate was entered, so the empty-queue message below is logged.
                modelUsed = true
            }
            goOnWithWaitingIfModelIn()
        }
        if (modelUsed) {
            log.info("Finishing queue empty, model released")
        }
        // The queue holds nothing runnable, so the wake job and the scheduled wake are ended.
        finishWakeJob()
        wake.cancel()
    }

    /**
     * Claims and runs jobs until none is left or a settle asks the drain loop to take over, so
     * keep-alive and memory pause are checked again before the next claim.
     */
    private suspend fun runQueue() {
        while (true) {
            // Releases deferred jobs whose capture is over before each claim.
            goOnWithDeferredIfOver()
            // Null means nothing is left to claim; the gate is left by drain.
            val job = jobs.claimNext(owner) ?: return
            val end = runJob(job)
            val goOn = try {
                settle(job.sessionId, end)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // The job is put aside for the next start and the queue goes on.
                log.warn("Finishing could not store how ${job.sessionId} ended; its job waits for the next start", cause)
                // A session whose settling failed is set aside so it is not claimed again in this
                // process, and the loop goes on with the next job.
                putAside(job.sessionId)
                true
            }
            // false returns to drain, which re-reads the queue and waits for keep-alive and any
            // memory pause before claiming again.
            if (!goOn) return
        }
    }

    /**
     * Settles a session whose finishing job has ended. Returns false when the
     * job goes back to the queue to run again, true when it is settled.
     */
    private suspend fun settle(sessionId: String, end: JobEnd): Boolean {
        // Maps how a run ended onto the stored job: finished jobs are deleted, waiting ones
        // deferred, stopped ones requeued or set aside.
        return when (end) {
            is JobEnd.Done -> {
                val outcome = end.outcome
                // A recovered job that was not discarded tells the first run only when its lines
                // hold speech.
                if (end.recovered && outcome != FinishRecordingUseCase.Outcome.Discarded) {
                    if (hasWords(sessionId)) {
                        tellRecordingSaved(sessionId)
                    }
                }
                when (outcome) {
                    is FinishRecordingUseCase.Outcome.WaitsForModel ->
                        return settleWaitsForModel(sessionId, outcome.step, Waits(end.noNotes, outcome.reader))
                    is FinishRecordingUseCase.Outcome.Deferred -> {
                        // Deferring does not use up an attempt; deferredFor then names the capture
                        // that now runs instead.
                        jobs.giveBackAttempt(sessionId)
                        jobs.defer(sessionId)
                        deferredFor = liveCapture(besides = sessionId)?.sessionId
                        log.info("Finishing deferred $sessionId at ${outcome.step}: ${reasonOf(outcome, end.redo)}")
                        return false
                    }
                    is FinishRecordingUseCase.Outcome.LoadStopped ->
                        return settleLoadStopped(sessionId, outcome.step)
                    is FinishRecordingUseCase.Outcome.ReaderHeldOff ->
                        return settleLoadStopped(sessionId, outcome.step, outcome.why)
                    is FinishRecordingUseCase.Outcome.Unread -> {
                        log.info("Finishing $sessionId without its AI steps: ${unreadWhy(outcome.why)}")
                        countBackfillFailure(sessionId, outcome.why)
                        // Marks the session to be made again later, since its AI steps never ran.
                        noteRedoDue(sessionId, true)
                    }
                    else -> Unit
                }
                if (end.redo) {
                    // A redo that finished clears its redo mark, and one whose notes failed counts
                    // a backfill failure.
                    settleRedo(sessionId, outcome)
                }
                // Deletes the job and clears every counter and hold of the session.
                endJob(sessionId)
                log.info("Finishing done $sessionId in ${now() - end.startedAt} ms: $outcome")
                // Notes are announced only on a first finish, not on a redo.
                if (outcome == FinishRecordingUseCase.Outcome.Finished && !end.redo) {
                    announceNotes(sessionId)
                }
                true
            }
            // cancel has already deleted the job and released its hold.
            JobEnd.Cancelled -> true
            // Only in-memory traces are cleared; the job is already gone from the repository.
            JobEnd.Gone -> {
                wakeJobCuts.remove(sessionId)
                waitingForModel.update { it - sessionId }
                release(sessionId)
                log.info("Finishing of $sessionId stopped: its job is gone")
                true
            }
            JobEnd.KeepAliveLost -> {
                // The lost attempt is given back and the same step runs again; false sends the
                // loop back to wait for a keep-alive.
                jobs.giveBackAttempt(sessionId)
                jobs.requeue(sessionId)
                log.info("Finishing of $sessionId stopped for want of a keep-alive; its step runs again")
                false
            }
            is JobEnd.Failed -> {
                // Returns true: settleFailed already requeued, ended or set aside the job.
                settleFailed(sessionId, end.cause)
                true
            }
        }
    }

    /** Counts a recording finished without its AI steps as a failed backfill, unless there was no Reader at all. */
    private suspend fun countBackfillFailure(sessionId: String, why: FinishRecordingUseCase.Outcome.Unread.Why) {
        // Read and cleared in one step, so a crash mark counts once.
        val crashed = readingCrashed.remove(sessionId)
        // Example: a skipped Reading after two begins counts 2 failures, a merely skipped one 1, a
        // failed reader 1, and no reader at all none.
        val failures = when (why) {
            FinishRecordingUseCase.Outcome.Unread.Why.NO_READER -> return
            FinishRecordingUseCase.Outcome.Unread.Why.NOT_READ -> 1
            FinishRecordingUseCase.Outcome.Unread.Why.SKIPPED -> if (crashed) 2 else 1
        }
        countBackfillFailures(sessionId, failures)
    }

    /** Adds failures to the session's backfill count; a failure to count is only logged. */
    private suspend fun countBackfillFailures(sessionId: String, failures: Int) {
        try {
            // The repository reports failure in its Result, which is logged; a thrown error is
            // logged below as well.
            transcriptionRepository.noteBackfillFailed(sessionId, failures).onFailure {
                log.warn("Finishing could not count the backfill of $sessionId that failed", it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not count the backfill of $sessionId that failed", e)
        }
    }

    /**
     * Only a redo reaches here; a finished one clears the redo mark and failed notes count one
     * backfill failure.
     */
    private suspend fun settleRedo(sessionId: String, outcome: FinishRecordingUseCase.Outcome) {
        when (outcome) {
            FinishRecordingUseCase.Outcome.Finished -> noteRedoDue(sessionId, false)
            FinishRecordingUseCase.Outcome.NotesFailed -> countBackfillFailures(sessionId, 1)
            else -> Unit
        }
    }

    /** Stores whether the session is to be made again; a failure is only logged. */
    private suspend fun noteRedoDue(sessionId: String, due: Boolean) {
        // The Result's failure and a thrown exception are both only logged.
        try {
            transcriptionRepository.noteRedoDue(sessionId, due).exceptionOrNull()?.let {
                log.warn("Finishing could not store whether $sessionId is to be made again", it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not store whether $sessionId is to be made again", e)
        }
    }

    /** Deletes the job and clears everything kept for the session, then releases it. */
    private suspend fun endJob(sessionId: String) {
        // The job is deleted first; if that throws, the counters and hold stay and settle's caller
        // puts the session aside.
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
    private suspend fun settleFailed(sessionId: String, cause: Throwable?) {
        // Example: the first failure gives 1 and requeues; the second gives 2 and ends the job for
        // an Error or sets it aside otherwise. The count lives only in this process and is cleared
        // by takeBack and endJob.
        val attempts = failures.merge(sessionId, 1, Int::plus)!!
        if (attempts < 2) {
            jobs.requeue(sessionId)
            log.info("Finishing of $sessionId runs once more")
            return
        }
        // An Error such as running out of memory ends the job with whatever its steps stored.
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
        // Recorded before beginStep so the statuses show the wait at once.
        waitingForModel.update { it + (sessionId to waits) }
        // false when the job no longer exists
        val alive = jobs.beginStep(sessionId, step)
        if (!alive) {
            waitingForModel.update { it - sessionId }
            release(sessionId)
            log.info("Finishing of $sessionId stopped: its job is gone")
            return true
        }
        // The attempt is given back and the job deferred until goOnWithWaitingIfModelIn releases
        // it.
        jobs.giveBackAttempt(sessionId)
        jobs.defer(sessionId)
        // The keep-alive holder is dropped while the session only waits; it is taken again when
        // the wait ends.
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
        // Example: the first and second stops requeue the job and pause finishing for 60 s; the
        // third sets it aside. The count lives in memory and is cleared by takeBack or endJob.
        jobs.giveBackAttempt(sessionId)
        val stops = memoryStops.merge(sessionId, 1, Int::plus)!!
        if (stops >= 3) {
            putAside(sessionId)
            val beside = why?.let { "$stops times, the reader held off by ${besideWhat(it)}" }
                ?: "for want of memory $stops times"
            log.warn("Finishing of $sessionId stopped at $step $beside; its job waits for the next start")
            return false
        }
        jobs.requeue(sessionId)
        // Read by awaitMemoryPause before the next run; returning false makes the loop go back
        // through drain to honour it.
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

    /**
     * Releases the held jobs whose wait is over and logs how many went on for
     * each kind of wait.
     */
    private suspend fun goOnWithWaitingIfModelIn() {
        // Example: with A waiting for the model and B for the reader, a model that is in but a
        // reader still on its way releases only A and holds A again.
        val waiting = waitingForModel.value
        if (waiting.isEmpty()) return
        // The model wait is checked only when some session waits for the model, and the reader
        // wait only when some waits for the reader.
        val modelIn = waiting.values.any { !it.reader } && modelWaitOver()
        val readerIn = waiting.values.any { it.reader } && readerWaitOver()
        val over = waiting.filterValues { if (it.reader) readerIn else modelIn }
        if (over.isEmpty()) return
        // The waits end in memory before the stored jobs are released, so a kick in between does
        // not see them as waiting.
        waitingForModel.update { it - over.keys }
        // All waits over at once: release everything deferred, else only these sessions.
        if (over.size == waiting.size) {
            // With no wait left, every deferred job is released in one call.
            jobs.releaseDeferred()
        } else {
            over.keys.forEach { jobs.releaseDeferred(it) }
        }
        for (sessionId in over.keys)
            // A session whose job vanished meanwhile is not held again.
            if (jobs.get(sessionId) != null) hold(sessionId)
        // One log line per kind of wait, counting the sessions that went on.
        over.values.groupBy { it.reader }.forEach { (forReader, jobsOf) ->
            log.info(
                "Finishing goes on with ${jobsOf.size} that waited for " +
                    waitedFor(Waits(false, forReader)),
            )
        }
    }

    private fun waitedFor(waits: Waits): String = if (waits.reader) "the reader" else "the AI model"

    /**
     * The reader wait is over when the LLM is switched off or the reader is no
     * longer on its way; false when that cannot be told.
     */
    private suspend fun readerWaitOver(): Boolean = try {
        // With the LLM off there is nothing to wait for, so the wait is over.
        if (!settingsRepository.settings.first().llmEnabled) {
            true
        } else {
            reader.status() != ReaderStatus.ON_ITS_WAY
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.warn("Finishing could not tell whether the reader is in", e)
        false
    }

    /**
     * Whether any wait has ended, checking only the kinds of wait present; false when nothing
     * waits.
     */
    internal suspend fun aWaitIsOver(): Boolean {
        val waiting = waitingForModel.value.values
        if (waiting.any { !it.reader } && modelWaitOver()) return true
        return if (waiting.any { it.reader }) readerWaitOver() else false
    }

    /**
     * A settings or path read error counts as the model not being in yet.
     */
    private suspend fun modelWaitOver(): Boolean = try {
        val settings = settingsRepository.settings.first()
        val livePath = modelPaths.livePath(settings)
        !waitsForModel(settings, livePath)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.warn("Finishing could not tell whether the AI model is in", e)
        false
    }

    /**
     * Example: LLM enabled, no live path and the first run still pending its AI model gives true;
     * any one of these missing gives false.
     */
    internal fun waitsForModel(settings: AppSettings, livePath: String?): Boolean {
        return settings.llmEnabled &&
            livePath == null &&
            firstRun.get().state.value.aiModelPending
    }

    /**
     * An LLM switched off or a status read error counts as the reader not coming.
     */
    internal suspend fun readerOnItsWay(settings: AppSettings): Boolean {
        if (!settings.llmEnabled) return false
        val status = try {
            reader.status()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not tell whether the reader is on its way", e)
            return false
        }
        return status == ReaderStatus.ON_ITS_WAY
    }

    // While sessions wait for the model, every change that may bring it in kicks the queue again.
    private suspend fun kickWhenModelMayBeIn() {
        // collectLatest cancels the merged watchers as soon as the map becomes empty, so nothing
        // is watched while no session waits.
        waitingForModel
            .map { it.isNotEmpty() }
            .distinctUntilChanged()
            .collectLatest { waiting ->
                if (!waiting) return@collectLatest
                // Kicks on a change of the first run's pending model, any reader change, a change
                // of the LLM switch or of whether a better transcript is set, and every 30 s; a
                // watcher error ends the watching until the wait map turns empty and non-empty
                // again.
                merge(
                    firstRun.get().state.map { it.aiModelPending }.distinctUntilChanged().map { },
                    reader.changes,
                    settingsRepository.settings
                        .map { it.llmEnabled to (it.transcribeAfterStop != null) }
                        .distinctUntilChanged()
                        .map { },
                    modelRechecks,
                )
                    .catch { error -> log.warn("Finishing could not watch for the AI model", error) }
                    .collect {
                        kick()
                    }
            }
    }

    /**
     * Tells the cue only when the session has notes; a read or cue failure is only logged.
     */
    private suspend fun announceNotes(sessionId: String) {
        try {
            val insights = transcriptionRepository
                .getInsightsBySession(sessionId)
                .first()
            if (insights.isNotEmpty()) notesReady.notesReady(sessionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not say that the notes of $sessionId are ready", e)
        }
    }

    /**
     * Example: a pause set to end at t and a drain reaching this at t minus 15 000 ms sleeps 15
     * 000 ms; a past deadline gives 0 and no sleep. The pause is cleared either way.
     */
    private suspend fun awaitMemoryPause() {
        val until = memoryPauseUntil ?: return
        val left = (until - now()).coerceIn(0L, 60_000L)
        if (left > 0) {
            log.info("Finishing waits $left ms for memory before the next run")
            delay(left)
        }
        memoryPauseUntil = null
    }

    /**
     * Runs one claimed job to a JobEnd, first skipping a step that began twice or that the end of
     * a wake job cut short twice.
     */
    private suspend fun runJob(job: FinishingJob): JobEnd {
        val sessionId = job.sessionId
        val startedAt = now()
        var nextStep: FinishStep? = job.nextStep
        val wakeJobCut = wakeJobCuts[sessionId]
        // Cuts count only when the recorded cuts are for the step this job resumes at.
        val cuts = if (wakeJobCut != null && wakeJobCut.first == nextStep) wakeJobCut.second else 0
        // attempts of 2 or more means the stored step already began twice.
        val began = job.attempts >= 2
        // Reading is never skipped for wake-job cuts, only for having begun twice.
        val cutShort = cuts >= 2 && nextStep != FinishStep.Reading
        // A step that already began twice, or that the wake job's end cut short twice, is skipped
        if (nextStep != null && (began || cutShort)) {
            val why = if (began) "began twice" else "the wake job's end cut it short $cuts times"
            log.info("Finishing skipped $nextStep of $sessionId: $why")
            wakeJobCuts.remove(sessionId)
            // Marks the skip so the later Unread SKIPPED outcome counts two backfill failures.
            if (began && nextStep == FinishStep.Reading) {
                readingCrashed += sessionId
            }
            // The skipped step's successor in declaration order; skipping the last step ends the
            // job as Finished without running it.
            val stepsAfter = FinishStep.entries.getOrNull(nextStep!!.ordinal + 1)
                ?: return JobEnd.Done(
                    outcome = FinishRecordingUseCase.Outcome.Finished,
                    startedAt = startedAt,
                    recovered = job.recovered,
                    redo = job.redo,
                )
            nextStep = stepsAfter
        }
        // Only for the log: the stored attempts plus one when resuming the stored step, otherwise
        // 1.
        val attempt = if (nextStep != null && nextStep == job.nextStep) (job.attempts + 1) else 1
        // The Running is made inside the scope below; this reference lets the catch blocks read
        // its stop reason.
        val run = Ref.ObjectRef<Running?>()
        try {
            // The run's work is this scope's Job, so cancelling run.work ends just this job and
            // the CancellationException surfaces here rather than in drain.
            val coroutineScope = kotlinx.coroutines.coroutineScope {
                runJobBody(job, startedAt, run, sessionId, nextStep, attempt)
            }
            return coroutineScope
        } catch (e: CancellationException) {
            // Rethrows when drain itself is being cancelled, so only a cancellation of this job's
            // work becomes a JobEnd.
            coroutineContext.ensureActive()
            val stopped = endOfStop(run = run.element)
            // No stop reason was set, so the cancellation came from within the use case and counts
            // as a failure with no cause.
            if (stopped == null) {
                log.warn("Finishing of $sessionId was cancelled from inside", e)
                return JobEnd.Failed(null)
            }
            return stopped
        } catch (e: Throwable) {
            // An exception thrown while a stop was under way ends as that stop, not as a failure.
            val stopped = endOfStop(run = run.element)
            if (stopped != null) {
                log.warn("Finishing of $sessionId threw as it was stopped", e)
                return stopped
            }
            log.warn("Finishing of $sessionId failed", e)
            return JobEnd.Failed(e)
        } finally {
            // Cleared on every exit so no stop or progress update reaches the next job through
            // stale state.
            running = null
            live.value = null
        }
    }

    /**
     * Runs the finishing of [job] from [nextStep] as the running job: the work of this scope is the
     * one a stop cancels, and [run] holds it for the catch blocks of [runJob].
     */
    private suspend fun runJobBody(
        job: FinishingJob,
        startedAt: Long,
        run: Ref.ObjectRef<Running?>,
        sessionId: String,
        nextStep: FinishStep?,
        attempt: Int,
    ): JobEnd {
        // Settings are read once per run; the request below is built from this one read.
        val settings = settingsRepository.settings.first()
        val livePath = modelPaths.livePath(settings)
        // The live model is chosen here too: in a process the recorder never opened, nothing else chooses it.
        if (settings.llmEnabled && livePath != null) llm.initialize(livePath, null, false)
        // modelPending and readerPending tell the use case to report a wait rather than run
        // without a model or reader.
        val request = FinishRecordingUseCase.Request(
            sessionId = sessionId,
            aiAvailable = settings.llmEnabled && livePath != null,
            resumeFrom = nextStep,
            recovered = job.recovered,
            recognizerFailed = job.recognizerFailed,
            modelPending = waitsForModel(settings, livePath),
            readerPending = readerOnItsWay(settings),
            redo = job.redo,
        )
        // The Job of the enclosing coroutineScope, which stopForCapture, cancel and wakeJobStopped
        // cancel.
        val current = Running(job, coroutineContext[Job]!!, startedAt)
        run.element = current
        // Published only now, so a stop cannot target this run before it is reachable by the catch
        // blocks.
        running = current
        live.value = Live(sessionId = sessionId, step = nextStep)
        log.info("Finishing $sessionId from ${nextStep ?: "the start"}, attempt $attempt")
        // Suspends for the whole finishing; callbacks from progressOf update this run and the live
        // state meanwhile.
        val outcome = finishRecording(request, progressOf(current))
        return JobEnd.Done(
            outcome = outcome,
            startedAt = startedAt,
            noNotes = live.value?.noNotes == true,
            recovered = job.recovered,
            redo = job.redo,
        )
    }

    /**
     * Turns the stop reason set on a run into how the job ended; null when no stop was set.
     */
    private fun endOfStop(run: Running?): JobEnd? {
        val stop = run?.stop
        return when (stop) {
            null -> null
            Stop.CANCEL -> {
                JobEnd.Cancelled
            }
            Stop.KEEP_ALIVE -> {
                JobEnd.KeepAliveLost
            }
            Stop.GONE -> {
                JobEnd.Gone
            }
            Stop.FAILED -> {
                log.warn("Finishing of ${run!!.job.sessionId} failed", run.failure)
                JobEnd.Failed(run.failure)
            }
            // A capture stop becomes a Deferred outcome at the step it reached, or at Reading when
            // no step was reported.
            Stop.CAPTURE -> {
                JobEnd.Done(
                    outcome = FinishRecordingUseCase.Outcome.Deferred(run!!.step ?: FinishStep.Reading),
                    startedAt = run.startedAt,
                    recovered = run.job.recovered,
                    redo = run.job.redo,
                )
            }
        }
    }

    /**
     * Builds the callbacks the use case calls; they update this run's fields, the live state and
     * the log.
     */
    private fun progressOf(run: Running): FinishRecordingUseCase.Progress {
        val sessionId = run.job.sessionId
        return FinishRecordingUseCase.Progress(
            beforeStep = { step -> beforeStep(run, step) },
            onModel = { model -> logModel(sessionId, model, now() - run.stepBeganAt) },
            onTranscriptStart = { transcript ->
                run.transcript = transcript
                live.value = Live(sessionId = sessionId, step = FinishStep.Transcript, transcript = TranscriptProgress(model = transcript.model))
            },
            onTranscriptProgress = { fraction ->
                updateLive(sessionId) { state ->
                    state.copy(transcript = state.transcript?.copy(fraction = fraction))
                }
            },
            onBetterTranscript = { better ->
                run.transcript = null
                updateLive(sessionId) { state ->
                    state.copy(transcript = null)
                }
                logBetterTranscript(sessionId, better)
            },
            captureLive = { liveCapture(besides = sessionId) != null },
            awaitSpeechModelFreed = { awaitSpeechModelFreed(sessionId) },
            onModelWait = { wait -> logModelWait(sessionId, wait, now() - run.stepBeganAt) },
            onTodos = { outcome -> log.info("Finishing to-dos of $sessionId: $outcome") },
            onStepFailed = { step, e -> log.warn("Finishing: $step of $sessionId failed", e) },
            onTooLittleText = { tooLittle ->
                if (tooLittle.leavesNoNotes) updateLive(sessionId) { state -> state.copy(noNotes = true) }
                logTooLittleText(sessionId, tooLittle)
            },
            onNoModelNeeded = { log.info("Finishing $sessionId: no AI step had anything to do, no model loaded") },
            awaitCaptureSettled = { awaitCaptureSettled(sessionId) },
            onLanguages = { languages -> logLanguages(sessionId, languages) },
            captureGrowthBytes = { captureGrowthBytes(sessionId) },
            onReadingStart = { reading ->
                run.reading = reading
                if (liveCapture(besides = sessionId) != null) {
                    // A reading that starts while another session captures is stopped at once, as
                    // stopForCapture would.
                    reading.stop()
                }
            },
            onReading = { counts -> logReading(sessionId, counts) },
            onRedo = { redo -> logRedo(sessionId, redo) },
        )
    }

    private fun logRedo(sessionId: String, redo: FinishRecordingUseCase.Redo) {
        val notes = if (redo.notesKept) "his notes stay" else "its notes are written again"
        val name = if (redo.nameKept) "his name stays" else "its name is the app's"
        log.info(
            "Finishing $sessionId made again over its readings: " +
                    "$notes, $name, ${redo.todosKept} to-dos he changed stay, " +
                    "${redo.todosReplaced} of the app's give way"
        )
    }

    private fun logReading(sessionId: String, counts: ReadingStep.Counts) {
        log.info("Finishing $sessionId: ${counts.line()}")
    }

    /**
     * 0 when no other session captures; otherwise the live speech model's growth in bytes, logged
     * in whole megabytes when above 0.
     */
    private fun captureGrowthBytes(sessionId: String): Long {
        if (liveCapture(besides = sessionId) == null) return 0L
        val growth = stt.liveModelGrowthBytes()
        if (growth > 0L) {
            log.info(
                "Finishing $sessionId: Gemma 4 E2B's room beside the capture " +
                        "keeps ${growth / (1024L * 1024L)} MB for its speech model"
            )
        }
        return growth
    }

    private fun logLanguages(sessionId: String, languages: FinishRecordingUseCase.Languages) {
        log.info(
            "Finishing $sessionId: transcript in ${languages.spoken ?: "unknown"}, " +
                "recorded in ${languages.recording}, notes in ${languages.notes ?: "the settings' language"}",
        )
    }

    /**
     * Waits for an opening capture to settle before a step loads Gemma 4 E2B, for at most ten seconds.
     * Returns false when the wait timed out and the step is deferred.
     */
    private suspend fun awaitCaptureSettled(s: String): Boolean {
        // Nothing opening, so the step goes on at once.
        if (!isOpening(stt.captureState.value, recorder.value, s)) return true
        val since = now()
        // Waits at most 10 s for the opening to end; a timeout yields null and thus false, which
        // defers the step.
        val settled = withTimeoutOrNull(10_000L) {
            combine(stt.captureState, recorder) { state, capture -> isOpening(state, capture, s) }.first { !it }
        } != null
        log.info("Finishing waited ${now() - since} ms for a capture's speech model before Gemma 4 E2B${if (settled) "" else ", deferring"}")
        return settled
    }

    private fun logTooLittleText(sessionId: String, tooLittle: FinishRecordingUseCase.TooLittleText) {
        val made = when {
            tooLittle.keepsNotes -> "a final note"
            tooLittle.translation -> "a translation"
            else -> "notes"
        }
        val keeping = if (tooLittle.keepsNotes) "; the notes it has stay" else ""
        log.info(
            "Finishing $sessionId: too little text for $made (${tooLittle.words} words, " +
                "${tooLittle.neededWords} needed), no model chosen for it$keeping",
        )
    }

    /**
     * Reports this step to the item, waits for an opening capture where the step may load a model, and
     * records when the step began. Returns whether the loop should run the step: not while a translation
     * is live, nor, for a redo, while that capture is still open.
     */
    private suspend fun beforeStep(running: Running, step1: FinishStep): Boolean {
        // Prepares a step: stores it, waits where needed, stores it again, and decides whether the
        // step runs or the run stops.
        val sessionId = running.job.sessionId
        // Uncounted during the waits below, so neither a wake-job end nor a capture cancels the
        // run while it only waits.
        running.counted = false
        running.step = step1
        running.reading = null
        // Stored before the waits, so a crash while waiting still counts a begin of this step.
        begin(running, step1)
        // The Transcript step's live state is set by onTranscriptStart, which also carries its
        // model.
        if (step1 != FinishStep.Transcript) updateLive(sessionId) { live -> live.copy(step = step1, transcript = null) }
        if (mayLoadModel(running, step1)) {
            // Only steps that may load a model wait for a new capture to open.
            awaitCaptureOpened(sessionId)
        }
        pauseWhileHot(sessionId)
        // Stored again after the waits; this also stops the run as GONE if the job was deleted
        // meanwhile.
        begin(running, step1)
        running.counted = true
        // A live translation of another session keeps the step from running.
        if (translationLive(sessionId)) return false
        // A redo never runs a step beside another session's live capture.
        if (running.job.redo && liveCapture(besides = sessionId) != null) return false
        if (!keptAliveNow()) {
            running.stop = Stop.KEEP_ALIVE
            // Thrown as a cancellation so runJob maps the KEEP_ALIVE stop to KeepAliveLost.
            throw CancellationException("No keep-alive for the finishing of $sessionId")
        }
        // Later model logs measure their delay from this moment.
        running.stepBeganAt = now()
        log.info("Finishing: $step1 of $sessionId after ${running.stepBeganAt - running.startedAt} ms${besideCapture(sessionId)}")
        return true
    }

    // Whether the step may load a model: never for Lines, and for Transcript only with a better transcript set.
    private fun mayLoadModel(running: Running, step1: FinishStep): Boolean =
        when (step1) {
            // Transcript may load a model only while the run's betterTranscriptSet is true.
            FinishStep.Transcript -> running.betterTranscriptSet
            FinishStep.Lines -> false
            else -> true
        }

    /**
     * Points the item to [step1] in the database. Stops the run as GONE when the job no longer exists.
     */
    private suspend fun begin(running: Running, step1: FinishStep) {
        // beginStep false means the job is gone; a write error makes stored stop the run as FAILED
        // instead.
        if (!stored(running) { jobs.beginStep(running.job.sessionId, step1) }) {
            running.stop = Stop.GONE
            throw CancellationException("The job of ${running.job.sessionId} is gone")
        }
    }

    /**
     * Runs [write]. A failure other than a cancellation is kept on the run, which stops as FAILED.
     */
    private suspend fun <T> stored(running: Running, write: suspend () -> T): T {
        // Turns a write error into a cancellation of the run, so runJob's catch sees the FAILED
        // stop and its kept failure.
        try {
            return write()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            running.failure = e
            running.stop = Stop.FAILED
            throw CancellationException("The job of ${running.job.sessionId} could not be stored", e)
        }
    }

    /**
     * Sleeps out what is left of the grace period, then holds a finishing whose capture is opening for at
     * most ten seconds.
     */
    private suspend fun awaitCaptureOpened(s: String) {
        // Example: a hand-off 1 000 ms ago leaves 2 000 ms to sleep; one 3 s or longer ago leaves
        // 0.
        val since = graceFrom
        if (since != null) {
            val left = (3_000L + since - now()).coerceIn(0L, 3_000L)
            if (left > 0) delay(left)
        }
        if (!isOpening(stt.captureState.value, recorder.value, s)) return
        // An opening that was already waited out once is not waited for again.
        if (openingNow() == waitedOut) return
        val since2 = now()
        // At most 10 s; a timeout gives null and thus opened false.
        val opened = withTimeoutOrNull(10_000L) {
            combine(stt.captureState, recorder) { state, capture -> isOpening(state, capture, s) }.first { !it }
        } != null
        val waited = now() - since2
        if (opened) {
            log.info("Finishing waited $waited ms for a capture to open")
        } else {
            // Remembers the opening that outlasted the wait, then goes on anyway.
            waitedOut = openingNow()
            log.info("Finishing waited $waited ms for a capture to open, going on")
        }
    }

    /**
     * The session of the current snapshot and whether the speech capture state is opening or
     * listening.
     */
    private fun openingNow(): Opening {
        val captureState = stt.captureState.value
        val capturing = recorder.value
        return Opening(capturing?.sessionId, captureState == CaptureState.OPENING || captureState == CaptureState.LISTENING)
    }

    /**
     * && binds tighter than ||: an opening or listening capture state counts for any session,
     * while a STARTING snapshot counts only for a session other than besides.
     */
    internal fun isOpening(
        state: CaptureState,
        capture: ActiveRecorder.Snapshot?,
        besides: String?,
    ): Boolean =
        state == CaptureState.OPENING || state == CaptureState.LISTENING ||
            capture != null &&
            capture.activity == ActiveRecorder.Activity.STARTING &&
            capture.sessionId != besides

    /**
     * Waits until mustPause turns false: the phone cools or the other session's non-translating
     * capture ends.
     */
    private suspend fun pauseWhileHot(sessionId: String) {
        if (!mustPause(sessionId, thermal.value, recorder.value)) return
        log.info("Finishing paused: phone hot")
        val since = now()
        combine(thermal, recorder) { mode, capture ->
            mustPause(sessionId, mode, capture)
        }.first { !it }
        log.info("Finishing goes on after a pause of ${now() - since} ms")
    }

    /**
     * Pauses only when the throttle is Reduced and another session captures without translation;
     * no capture gives null, which is not false, so no pause.
     */
    private fun mustPause(
        sessionId: String,
        mode: ThermalThrottle,
        capture: ActiveRecorder.Snapshot?,
    ): Boolean = mode is ThermalThrottle.Reduced &&
        liveCapture(capture, besides = sessionId)?.translation == false

    /**
     * True only when another session's capture is a translation.
     */
    private fun translationLive(sessionId: String): Boolean =
        liveCapture(besides = sessionId)?.translation == true

    /**
     * Returns at once when the speech model is not loaded or another capture is live; otherwise
     * waits up to 5 s for either.
     */
    private suspend fun awaitSpeechModelFreed(sessionId: String) {
        if (over(sessionId, stt.liveModelLoaded.value, recorder.value)) return
        val since = now()
        val ended = withTimeoutOrNull(FreeSpeechModelTimeoutMs) {
            combine(stt.liveModelLoaded, recorder) { loaded, capture ->
                over(sessionId, loaded, capture)
            }.first { it }
        }
        val how = when {
            // The wait timed out with the model still loaded.
            ended == null -> ", going on"
            liveCapture(besides = sessionId) != null -> ", a capture started"
            else -> ""
        }
        log.info("Finishing waited ${now() - since} ms for the speech model to be freed$how")
    }

    /**
     * The wait ends when the speech model is unloaded or another session's capture holds it.
     */
    internal fun over(
        sessionId: String,
        loaded: Boolean,
        capture: ActiveRecorder.Snapshot?,
    ): Boolean = !loaded || liveCapture(capture, besides = sessionId) != null

    private fun logModelWait(sessionId: String, wait: FinishRecordingUseCase.ModelWait, sinceStepMs: Long) {
        when (wait) {
            is FinishRecordingUseCase.ModelWait.Room -> log.info(
                "Finishing $sessionId: room for Gemma 4 E2B at try ${wait.tries}, " +
                    "after $sinceStepMs ms",
            )
            is FinishRecordingUseCase.ModelWait.Short -> log.info(
                "Finishing $sessionId: no room for Gemma 4 E2B with no capture live " +
                    "(${figures(wait.noRoom)}), trying again for up to 15 s",
            )
            is FinishRecordingUseCase.ModelWait.StillShort -> log.info(
                "Finishing $sessionId: still no room for Gemma 4 E2B " +
                    "after $sinceStepMs ms (${figures(wait.noRoom)}), the live model does the work",
            )
            FinishRecordingUseCase.ModelWait.CaptureStarted -> log.info(
                "Finishing $sessionId: a capture started while Gemma 4 E2B didn't fit, " +
                    "after $sinceStepMs ms",
            )
        }
    }

    /**
     * Example: 734 003 200 available bytes divided by 1 048 576 gives 700 MB; integer division
     * drops any remainder.
     */
    private fun figures(noRoom: NotEnoughMemoryException): String =
        "${noRoom.availableBytes / BytesPerMegabyte} MB available, " +
            "${noRoom.neededBytes / BytesPerMegabyte} MB needed"

    /**
     * A capture of a session other than besides, excluding the just-handed-off session while its
     * snapshot still reads SAVING.
     */
    internal fun liveCapture(
        capture: ActiveRecorder.Snapshot? = recorder.value,
        besides: String? = null,
    ): ActiveRecorder.Snapshot? = capture?.takeIf {
        it.isLiveCapture(besides) && !(
            it.activity == ActiveRecorder.Activity.SAVING &&
                it.sessionId == lastHandedOff
            )
    }

    /**
     * The same two sources as keptAlive, read once without suspending.
     */
    private fun keptAliveNow(): Boolean =
        controller.protected.value || underWakeJob.value

    /**
     * Adds the available memory to the step log only when another capture is live and a model is
     * in memory; a memory read error gives an empty suffix.
     */
    private fun besideCapture(sessionId: String): String =
        if (liveCapture(besides = sessionId) == null || !llm.isModelInMemory()) {
            ""
        } else {
            val available = try {
                memory.availableBytes()
            } catch (_: Exception) {
                return ""
            }
            ", beside a capture with a model in memory, " +
                "${available / BytesPerMegabyte} MB available"
        }

    /**
     * Example: lastStartAt 2 000 ms ago waits up to 3 000 ms quietly; 10 000 ms ago gives 0 and no
     * quiet wait; no start yet waits 1 000 ms. After that the wake job is scheduled and the wait
     * has no limit.
     */
    private suspend fun awaitKeepAlive() {
        if (keptAliveNow()) return
        // Give a capture that just started some time to bring up its own keep-alive.
        val held = lastStartAt?.plus(KeptAliveHoldMs)?.minus(now())
            ?.coerceIn(0L, KeptAliveHoldMs)
            ?: KeptAliveNoStartMs
        // A keep-alive arriving in time returns at once; a timeout gives null and falls through.
        if (held > 0L) when (withTimeoutOrNull(held) { keptAlive.first { it } }) {
            null -> Unit
            else -> return
        }
        if (keptAliveNow()) return
        wake.schedule()
        log.info("Finishing waits for a keep-alive")
        val since = now()
        keptAlive.first { it }
        log.info("Finishing keep-alive gained after ${now() - since} ms")
    }

        /** True while the loop is parked on the running live capture. */
        /**
         * Parks until the capture that deferred the queue has ended. Two ways out: the capture
         * ends, or a queue signal lands. The deferred jobs are released only once the capture
         * is really over.
         */
    private suspend fun awaitNoCapture() {
        // With no capture to wait for, or one no longer live, the deferred jobs are released at
        // once.
        val waitFor = awaitedCapture()
        if (waitFor == null || !isLiveCaptureOf(waitFor)) {
            goOnWithDeferred()
            return
        }

        // While parked there is nothing to run, so a running wake job is ended and a new one ends
        // at once.
        waitingForCapture = true
        finishWakeJob()
        try {
            // A kick also ends the wait, so a new hand-off is not stuck behind the capture.
            awaitCaptureEndOrKick(waitFor)
        } finally {
            waitingForCapture = false
        }

            // A queue signal also ends the wait, so the capture is checked again.
        if (!isLiveCaptureOf(waitFor)) goOnWithDeferred()
    }

        /**
         * Releases the deferred jobs once their capture is no longer live, if some queued job
         * waits for a recording without already waiting for the model.
         */
    private suspend fun goOnWithDeferredIfOver() {
        // Example: with no queued job waiting for a recording, all over the empty list is true and
        // nothing is released.
        val queued = queuedJobs().filter { it.waitsForRecording }
        val nothingToWakeUp = queued.all { it.sessionId in waitingForModel.value }
        if (nothingToWakeUp) return

        val waitFor = awaitedCapture()
        // The awaited capture is still live, so the deferred jobs stay deferred.
        if (waitFor != null && isLiveCaptureOf(waitFor)) return
        goOnWithDeferred()
    }

        /** The capture the queue was deferred for, or else the capture live right now. */
    private fun awaitedCapture(): String? =
        deferredFor ?: liveCapture()?.sessionId

        /** Clears the deferral and releases the deferred jobs. */
    private suspend fun goOnWithDeferred() {
        // The deferral is forgotten before releasing, so awaitedCapture falls back to the capture
        // live now.
        deferredFor = null
        // The count of jobs released is only logged.
        val released = jobs.releaseDeferred()
        if (released > 0) log.info("Finishing goes on with $released deferred")
    }

        /** Whether [sessionId] is the capture being recorded right now. */
    private fun isLiveCaptureOf(sessionId: String): Boolean =
        liveCapture()?.sessionId == sessionId

        /** Parks until the capture ends or a queue signal arrives, whichever lands first. */
    private suspend fun awaitCaptureEndOrKick(sessionId: String) = coroutineScope {
        // Completes once the live capture is no longer this session's, whether it ended or another
        // took over.
        val captureEnded = async { recorder.first { liveCapture(it)?.sessionId != sessionId } }
        try {
            // Whichever branch fires first ends the select; a received kick is consumed here, not
            // by the drain consumer.
            select<Unit> {
                captureEnded.onAwait {}
                kicks.onReceive {}
            }
        } finally {
            // Stop watching the capture once either branch has fired.
            captureEnded.cancel()
        }
    }

        /**
         * Unloads the model and forgets it, logging either failure, and always exits the gate.
         */
    internal suspend fun releaseEngine() {
        // Each step's failure is logged on its own, so forgetting is tried even when freeing
        // fails, and the gate is exited in every case.
        try {
            try {
                llm.cleanup()
            } catch (e: Exception) {
                log.warn("Finishing could not free the model", e)
            }
            try {
                llm.forgetModel()
            } catch (e: Exception) {
                log.warn("Finishing could not forget the model", e)
            }
        } finally {
            gate.exit("finisher")
        }
    }

    /**
     * When the audio file holds more than the stored length of the session, the session takes the
     * length of its audio.
     */
    internal suspend fun restoreLength(sessionId: String) {
        // Example: 120 000 ms stored and 125 000 ms of audio stores 125 000 ms; audio of 120 000
        // ms or less leaves the length alone, and a missing session or audio returns quietly.
        try {
            val stored = transcriptionRepository.getSession(sessionId).first()?.durationMs ?: return
            val heard = audioRepository.find(sessionId)?.durationMs ?: return
            if (heard <= stored) return

            updateSessionDuration(sessionId, heard)
                .onSuccess { log.info("Finishing took the length of $sessionId from its audio: $heard ms, $stored ms stored") }
                .onFailure { log.warn("Finishing could not store the length of $sessionId", it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not read the length of $sessionId", e)
        }
    }

    /**
     * Whether the better transcript after Stop would load a model. When the language cannot be read,
     * it counts as one that does.
     */
    internal suspend fun betterTranscriptLoads(sessionId: String, settings: AppSettings): Boolean = try {
        // A session with no stored language counts as ENGLISH_OR_GERMAN.
        val language = transcriptionRepository.getSession(sessionId).first()?.language
            ?: RecordingLanguage.ENGLISH_OR_GERMAN

        // A chosen after-stop model means the better transcript loads one.
        SpeechModelChoice.afterStopModel(language, settings.transcribeAfterStop) != null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.warn(
            "Finishing could not read the language of $sessionId; its better transcript waits " +
                "as one that loads a model",
            e,
        )
        // An unreadable language counts as loading a model, the waiting case.
        true
    }

    /**
     * True when any stored line holds speech; a read error counts as no words.
     */
    private suspend fun hasWords(sessionId: String): Boolean = try {
        transcriptionRepository.getSegmentsBySession(sessionId).first()
            .any { DiscardSilentRecordingUseCase.holdsSpeech(it.text) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.warn("Finishing could not read the lines of $sessionId", e)
        false
    }

    /**
     * The first matching reason wins: no room for the model, then an opening capture at Reading,
     * an opening at another step, a redo, and otherwise a translation.
     */
    private fun reasonOf(deferred: FinishRecordingUseCase.Outcome.Deferred, redo: Boolean): String {
        deferred.noRoom?.let { return "no room for Gemma 4 E2B beside a capture (${figures(it)})" }
        return when {
            deferred.step == FinishStep.Reading && deferred.captureOpening -> "a capture is live, which the reader never reads beside"
            deferred.captureOpening -> "a capture started as Gemma 4 E2B was to load"
            redo -> "a capture is live, which a recording made again never runs beside"
            else -> "a Translate capture is live"
        }
    }

    /**
     * The live model, a switch with its load time, or a fallback logged with its cause.
     */
    private fun logModel(sessionId: String, model: FinishingModel, readyAfterMs: Long) = when (model) {
        FinishingModel.Live -> log.info("Finishing $sessionId on the live model")
        FinishingModel.Switched -> log.info("Finishing $sessionId on Gemma 4 E2B, ready after $readyAfterMs ms")
        is FinishingModel.FellBack -> log.warn(
            "Gemma 4 E2B could not be loaded ($readyAfterMs ms), finishing $sessionId on the live model",
            model.cause,
        )
    }

    /**
     * A skip because the better transcript is off is not logged.
     */
    private fun logBetterTranscript(sessionId: String, better: BetterTranscript) {
        when (better) {
            is BetterTranscript.Replaced -> log.info("Better transcript after Stop of $sessionId by ${better.model.id}")
            is BetterTranscript.Skipped -> if (better.reason != BetterTranscript.Reason.Off) {
                log.info("No better transcript after Stop of $sessionId with ${better.model?.id}: ${better.reason}")
            }
            is BetterTranscript.Failed -> log.warn(
                "Better transcript after Stop of $sessionId with ${better.model.id} failed",
                better.cause,
            )
        }
    }

    /** @param forModel why rows wait for a model, by session id. */
    private fun statusesOf(
        rows: List<FinishingJob>,
        state: Live?,
        forModel: Map<String, Waits>,
    ): List<FinishingStatus> {
        // Numbers WAITING rows in row order: with rows capturing, queued, running, queued, the
        // queued ones get positions 1 and 2.
        var queued = 0
        return rows.mapNotNull { job ->
            val progress = state?.takeIf { it.sessionId == job.sessionId }
            // A session waiting for a model shows that wait until its run reports a step.
            val waits = forModel[job.sessionId]
            when {
                // A row still capturing shows no status.
                job.state == FinishingJobState.CAPTURING -> null

                // A row waits for the model while it is queued or before its run reports a step.
                waits != null && (job.state == FinishingJobState.QUEUED || progress?.step == null) ->
                    FinishingStatus(
                        sessionId = job.sessionId,
                        phase = WAITS_FOR_MODEL,
                        noNotes = waits.noNotes || progress?.noNotes == true,
                    )

                // A running row shows the live step, and transcript progress only during
                // Transcript.
                job.state == FinishingJobState.RUNNING -> FinishingStatus(
                    sessionId = job.sessionId,
                    phase = RUNNING,
                    step = progress?.step,
                    transcript = progress?.takeIf { it.step == FinishStep.Transcript }?.transcript,
                    noNotes = progress?.noNotes == true,
                )

                // Held back by a recording of its own.
                job.waitsForRecording -> FinishingStatus(job.sessionId, phase = WAITS_FOR_RECORDING)

                else -> FinishingStatus(job.sessionId, phase = WAITING, position = ++queued)
            }
        }
    }

    /**
     * The state of the finish being shown: its session, the current step, the
     * transcript progress and whether it ended with no notes.
     */
    internal data class Live(
        val sessionId: String,
        val step: FinishStep? = null,
        val transcript: TranscriptProgress? = null,
        val noNotes: Boolean = false,
    )

    /**
     * Compared as a whole by awaitCaptureOpened to tell whether an opening was already waited out.
     */
    private data class Opening(val sessionId: String?, val microphone: Boolean)

    /** How a finishing job ended. */
    internal sealed interface JobEnd {
        /**
         * The use case's outcome with what settle needs: start time for the log, the no-notes
         * mark, whether the job was recovered and whether it is a redo.
         */
        data class Done(
            val outcome: FinishRecordingUseCase.Outcome,
            val startedAt: Long,
            val noNotes: Boolean = false,
            val recovered: Boolean = false,
            val redo: Boolean = false,
        ) : JobEnd
        data object Cancelled : JobEnd
        data object KeepAliveLost : JobEnd
        data object Gone : JobEnd
        /**
         * cause is null when the run was cancelled from inside with no stop reason.
         */
        data class Failed(val cause: Throwable?) : JobEnd
    }

    /**
     * A claimed job and the work running it; the mutable fields are updated
     * while the work runs.
     */
    private class Running(
        val job: FinishingJob,
        val work: Job,
        val startedAt: Long,
    ) {
        /**
         * The step beforeStep last set; a capture stop defers at it and wake-job cuts are counted
         * for it.
         */
        @Volatile var step: FinishStep? = null
        @Volatile var transcript: BetterTranscriptRun? = null
        @Volatile var reading: ReadingRun? = null
        /**
         * The first reason a stop set; endOfStop turns it into the JobEnd.
         */
        @Volatile var stop: Stop? = null
        /**
         * The write error stored kept for a FAILED stop.
         */
        @Volatile var failure: Exception? = null
        /**
         * True only once beforeStep has finished its waits; stops by capture and wake-job end
         * apply only then.
         */
        @Volatile var counted = false
        /** When [step] began. */
        @Volatile var stepBeganAt = startedAt
        /**
         * Read by mayLoadModel for the Transcript step.
         */
        @Volatile var betterTranscriptSet = true
    }

    /**
     * reader true means the session waits for the reader, false for the AI model; noNotes carries
     * the no-notes mark into the statuses.
     */
    private data class Waits(val noNotes: Boolean, val reader: Boolean = false)

}

/**
 * True while a recording session other than [besides] holds the shared flow.
 */
fun ActiveRecorder.Snapshot?.isLiveCapture(besides: String? = null): Boolean =
    this != null &&
        activity != ActiveRecorder.Activity.IDLE &&
        sessionId != besides
