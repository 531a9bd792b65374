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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@Singleton
class RecordingFinisher(
    private val finish: suspend (FinishRecordingUseCase.Request, FinishRecordingUseCase.Progress) -> FinishRecordingUseCase.Outcome,
    private val jobs: FinishingJobRepository,
    private val gate: AiWorkGate,
    private val controller: LlmProcessingServiceController,
    private val wake: FinishingWake,
    private val recorder: StateFlow<ActiveRecorder.Snapshot>,
    private val stt: SttRepository,
    private val llm: LlmRepository,
    private val memory: DeviceMemory,
    private val settingsRepository: SettingsRepository,
    private val modelPaths: AiModelPaths,
    private val transcriptionRepository: TranscriptionRepository,
    private val audioRepository: RecordingAudioRepository,
    private val updateSessionDuration: UpdateSessionDurationUseCase,
    private val firstRun: dagger.Lazy<FirstRunCoordinator>,
    private val reader: ReaderAvailability,
    private val notesReady: NotesReadyCue,
    private val modelRechecks: Flow<Unit>,
    private val now: () -> Long,
    private val scope: CoroutineScope,
    private val log: FinisherLog,
    private val owner: String,
) : FinishingQueue {

    private val resumed = AtomicBoolean(false)
    private val resumedForeground = AtomicBoolean(false)
    // Conflated: kicks arriving while a drain runs collapse into a single further drain.
    private val kicks = Channel<Unit>(Channel.CONFLATED)
    private val held: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val captureStarts = ConcurrentHashMap<String, Job>()
    private val failures = ConcurrentHashMap<String, Int>()
    private val memoryStops = ConcurrentHashMap<String, Int>()
    private val wakeJobCuts = ConcurrentHashMap<String, Pair<FinishStep, Int>>()
    private val readingCrashed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val setAside = MutableStateFlow<Set<String>>(emptySet())
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())
    private val underWakeJob = MutableStateFlow(false)

    private val wakeDone = AtomicReference<(() -> Unit)?>(null)

    internal val live = MutableStateFlow<Live?>(null)

    private val rows: SharedFlow<List<FinishingJob>> =
        jobs.observeAll()
            // read errors are retried with an exponential backoff capped at 60 s.
            .retryWhen { cause, attempt ->
                val backoff = min(1_000L shl attempt.coerceAtMost(6).toInt(), 60_000L)
                // The wait doubles from 1 s per attempt: attempt 0 waits 1 s and attempt 5 waits
                // 32 s. From attempt 6 on, 64 s is capped to 60 s.
                log.warn("Finishing queue could not be read; reading it again in $backoff ms", cause)
                delay(backoff)
                // Returning true on every failure means read errors never end the shared flow; it
                // keeps retrying for as long as the scope lives.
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
     * Set-aside jobs are filtered out of statuses, so they never make the finisher count as busy.
     */
    val busy: StateFlow<Boolean> =
        statuses.map { it.isNotEmpty() }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * After a read error the flow completes quietly, and the state keeps its last value, or Normal
     * if nothing was read.
     */
    private val thermal: StateFlow<ThermalThrottle> =
        llm.thermalThrottleFlow
            .catch { log.warn("Thermal state could not be read", it) }
            .stateIn(scope, SharingStarted.Eagerly, ThermalThrottle.Normal)

    /**
     * This is true while the controller reports protection or a wake job is running.
     */
    private val keptAlive: Flow<Boolean> =
        combine(controller.protected, underWakeJob) { isProtected, wakeJob -> isProtected || wakeJob }

    init {
        // This single coroutine is the only caller of drainSafely, so calls are made one at a
        // time.
        scope.launch { kicks.consumeEach { drainSafely() } }

        scope.launch {
            // Only a change in the set of stages kicks. Jobs reordering, or a second job entering
            // a stage already present, do not.
            statuses
                .map { statuses -> statuses.map { it.stage } }
                .map { stages -> stages.toSet() }
                .distinctUntilChanged()
                .collect { kicks.trySend(Unit) }
        }

        // Every row emission kicks; trySend on a conflated channel does not suspend, and it does
        // not fail while the channel is open.
        scope.launch { rows.collect { kicks.trySend(Unit) } }

        scope.launch { kickWhenModelMayBeIn() }

        // This mirrors each recorder snapshot into live, which feeds the combined statuses.
        scope.launch { recorder.collect { state -> live.value = state.asLive() } }
    }
}
