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

/**
 * Finishes queued recordings in the background.
 */
@Singleton
class RecordingFinisher @Inject constructor(
    internal val finish: suspend (FinishRecordingUseCase.Request, FinishRecordingUseCase.Progress) -> FinishRecordingUseCase.Outcome,
    internal val jobs: FinishingJobRepository,
    private val gate: AiWorkGate,
    internal val controller: LlmProcessingServiceController,
    private val wake: FinishingWake,
    internal val recorder: StateFlow<ActiveRecorder.Snapshot>,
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
    private val modelRechecks: Flow<Unit>,
    private val now: () -> Long,
    private val scope: CoroutineScope,
    thermal: StateFlow<ThermalThrottle>,
    keptAlive: Flow<Boolean>,
    internal val log: FinisherLog = FinisherLog.Off,
) : FinishingQueue {

    /**
     * All durations in this object are in milliseconds.
     */
    companion object {
        /**
         * 1024 × 1024, so a megabyte here is binary: 512 MB is 536_870_912 bytes.
         */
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
        /**
         * Doubling QUEUE_READ_RETRY_MS six times gives 64_000 ms, just past
         * QUEUE_READ_RETRY_MAX_MS of 60_000.
         */
        private const val QUEUE_READ_RETRY_DOUBLINGS = 6L
        const val QUEUE_READ_RETRY_MAX_MS = 60_000L
        const val QUEUE_READ_RETRY_MS = 1_000L
        const val SPEECH_MODEL_FREE_WAIT_MS = 5_000L
        const val WAKE_JOB_SETTLE_MS = 1_000L
    }

    /**
     * Volatile makes each write to these fields visible to other threads at once, but a read
     * followed by a write is not atomic.
     */
    @Volatile private var deferredFor: String? = null

    @Volatile private var graceFrom: Long? = null

    @Volatile private var lastHandedOff: String? = null

    @Volatile private var lastStartAt: Long? = null

    @Volatile private var memoryPauseUntil: Long? = null

    @Volatile internal var running: Running? = null

    @Volatile internal var takeUp: Deferred<Unit>? = null

    @Volatile private var waitedOut: Opening? = null

    @Volatile private var waitingForCapture: Boolean = false

    /** This instance's name. */
    private val owner = "finisher-${System.identityHashCode(this)}"

    /**
     * Atomic so a compare-and-set can flip it from false to true only once, even when two threads
     * race.
     */
    private val resumed = AtomicBoolean(false)

    private val resumedForeground = AtomicBoolean(false)

    /**
     * Conflated, so kicks sent before the receiver runs merge into one, and sending never
     * suspends.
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

    /** Jobs whose reader was running when a previous process died. */
    private val readingCrashed = mutableSetOf<String>()

    /** Jobs set aside in memory, without changing the stored [FinishingJob]. */
    private val setAside = MutableStateFlow<Set<String>>(emptySet())

    /** What each job is waiting on. */
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())

    /**
     * Starts false; as a StateFlow it hands collectors the current value and then only changes.
     */
    private val underWakeJob = MutableStateFlow(false)

    /** Completion callback for the current wake. */
    private val wakeDone = AtomicReference<() -> Unit>(null)

    /**
     * Starts as Live.Listening; a new collector gets the latest state first.
     */
    internal val live = MutableStateFlow<Live>(Live.Listening)

    /** The queued jobs in queue order, shared in [scope]. */
    private val rows: SharedFlow<List<FinishingJob>> = jobs.pending.shareIn(scope, SharingStarted.WhileSubscribed(5_000), replay = 1)

    /** The latest status per pending recording, derived from [rows]. */
    private val statuses: StateFlow<List<FinishingStatus>> = rows.map { all -> all.map { FinishingStatus(it.recordingId, it.status) } }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    /** Whether anything is queued at all. */
    private val busy: StateFlow<Boolean> = rows.map { it.isNotEmpty() }.stateIn(scope, SharingStarted.Eagerly, false)
    /** The latest thermal verdict. */
    private val thermal = thermal

    internal val keptAlive = keptAlive
}
