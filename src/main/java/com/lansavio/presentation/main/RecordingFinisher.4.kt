package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingJobRepository
import com.lansavio.domain.finish.FinishingJobState
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.finish.FinishingWake
import com.lansavio.domain.firstrun.FirstRunCoordinator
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
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

@Singleton
class RecordingFinisher internal constructor(
    private val finishRecording: suspend (FinishingJob, (FinishStep) -> Unit) -> Unit,
    internal val jobs: FinishingJobRepository,
    private val gate: AiWorkGate,
    private val controller: LlmProcessingServiceController,
    private val wake: FinishingWake,
    private val captures: Flow<ActiveRecorder.Snapshot?>,
    private val stt: SttRepository,
    private val llm: LlmRepository,
    private val memory: DeviceMemory,
    private val settings: SettingsRepository,
    private val modelPaths: AiModelPaths,
    private val transcripts: TranscriptionRepository,
    private val audio: RecordingAudioRepository,
    private val durations: UpdateSessionDurationUseCase,
    private val firstRun: Lazy<FirstRunCoordinator>,
    private val reader: ReaderAvailability,
    private val notesReady: NotesReadyCue,
    private val ticks: Flow<Unit>,
    private val now: () -> Long,
    private val scope: CoroutineScope,
    internal val log: FinisherLog,
    private val owner: String,
) : FinishingQueue {

    @Inject
    constructor(
        finishRecording: FinishRecordingUseCase,
        jobs: FinishingJobRepository,
        gate: AiWorkGate,
        controller: LlmProcessingServiceController,
        wake: FinishingWake,
        activeRecorder: ActiveRecorder,
        stt: SttRepository,
        llm: LlmRepository,
        memory: DeviceMemory,
        settingsRepository: SettingsRepository,
        modelPaths: AiModelPaths,
        transcriptionRepository: TranscriptionRepository,
        audioRepository: RecordingAudioRepository,
        updateSessionDuration: UpdateSessionDurationUseCase,
        firstRun: Lazy<FirstRunCoordinator>,
        reader: ReaderAvailability,
        notesReady: NotesReadyCue,
    ) : this(
        finishRecording = finishRecording::invoke,
        jobs = jobs,
        gate = gate,
        controller = controller,
        wake = wake,
        captures = activeRecorder.current,
        stt = stt,
        llm = llm,
        memory = memory,
        settings = settingsRepository,
        modelPaths = modelPaths,
        transcripts = transcriptionRepository,
        audio = audioRepository,
        durations = updateSessionDuration,
        firstRun = firstRun,
        reader = reader,
        notesReady = notesReady,
        ticks = flow { emit(Unit) },
        now = { System.currentTimeMillis() },
        scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Default +
                CoroutineExceptionHandler { _, cause -> FinisherLog.Logcat.warn("Finishing failed", cause) }
        ),
        log = FinisherLog.Logcat,
        owner = UUID.randomUUID().toString(),
    )

    @Volatile
    private var graceFrom: Long? = null

    @Volatile
    private var lastHandedOff: String? = null

    @Volatile
    internal var running: Running? = null

    /** Pending writes of capture starts, by session id. */
    private val captureStarts = ConcurrentHashMap<String, Job>()

    override val statuses: StateFlow<List<FinishingStatus>>

    override val busy: StateFlow<Boolean>

    // Why a running job was stopped.
    private enum class Stop {
        CANCEL,
        KEEP_ALIVE,
        GONE,
        FAILED,
        CAPTURE,
    }

    /** Stops the running job if [capture] is a live capture of another session. */
    internal fun stopBeside(capture: ActiveRecorder.Snapshot) {
        val run = running ?: return
        // A capture of the running job's own session never stops it.
        if (liveCapture(capture, besides = run.job.sessionId) != null) {
            stopForCapture(run)
        }
    }

    private fun stopForCapture(run: Running) {
        run.reading?.stop?.invoke()
        // Only a counted redo outside Reading with no earlier stop reason is cancelled, so the
        // first reason recorded wins. A reading is stopped in every case.
        if (run.job.redo && run.counted && run.step != FinishStep.Reading && run.stop == null) {
            run.stop = Stop.CAPTURE
            run.work.cancel()
        }
    }

    override suspend fun captureStarted(sessionId: String) {
        // The running job of this same session is left alone.
        running?.takeIf { it.job.sessionId != sessionId }?.let { stopForCapture(it) }

        // A new capture of the last handed-off session clears that mark.
        if (lastHandedOff == sessionId) lastHandedOff = null

        // Stored from the finisher's own scope; handOff waits for this write before queueing.
        val store = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            storeCaptureStart(sessionId)
        }
        captureStarts[sessionId] = store
        // Removes only this exact Job, so a newer start for the same session keeps its entry.
        store.invokeOnCompletion { captureStarts.remove(sessionId, store) }
        // The caller returns only once the write has finished, even if the caller is cancelled
        // meanwhile.
        withContext(NonCancellable) { store.join() }
    }

    private suspend fun storeCaptureStart(sessionId: String) {
        try {
            val job: FinishingJob? = jobs.get(sessionId)
            // A job already past capturing is cancelled before this capture start is stored.
            if (job != null && job.state != FinishingJobState.CAPTURING) {
                cancel(sessionId)
            }
            jobs.captureStarted(sessionId, owner, now())
            takeBack(sessionId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            log.warn("Finishing could not store the capture of $sessionId", cause)
        }
    }

    override suspend fun handOff(sessionId: String, recognizerFailed: Boolean) {
        // Queueing and the steps after it run to the end even if the caller is cancelled.
        withContext(NonCancellable) {
            // The capture start must be stored before the job is queued.
            captureStarts[sessionId]?.join()

            val queued = try {
                jobs.queue(sessionId, recognizerFailed, now())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                log.warn("Finishing could not queue $sessionId", cause)
                false
            }

            // Without a queued job, the session is only released: no grace time is set and nothing
            // is kicked.
            if (!queued) {
                log.warn("Finishing has no job for $sessionId: the recording is gone, or its job couldn't be written")
                release(sessionId)
                return@withContext
            }

            takeBack(sessionId)
            lastHandedOff = sessionId
            // The grace time starts at the moment of this hand-off.
            graceFrom = now()
            hold(sessionId)
            log.info("Finishing queued $sessionId")
            tellRecordingSaved(sessionId)
            kick()
        }
    }
}
