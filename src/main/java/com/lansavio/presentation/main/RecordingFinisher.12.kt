package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.TranscriptProgress
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.usecase.finish.FinishRecordingUseCase
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.domain.usecase.finish.ReadingStep
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.Pair
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class RecordingFinisher @Inject constructor(
    private val stt: SttRepository,
    private val log: FinisherLog,
) : FinishingQueue {

    private val now: () -> Long = {
        System.currentTimeMillis()
    }

    /**
     * Keyed by session, this holds the step a wake job's end interrupted and how many times that
     * happened.
     */
    private val wakeJobCuts: ConcurrentHashMap<String, Pair<FinishStep, Int>> = ConcurrentHashMap()

    private val readingCrashed: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    private val live: MutableStateFlow<Live?> = MutableStateFlow<Live?>(null)

    @Volatile
    private var running: Running? = null

    private enum class Stop {
        CANCEL,
        KEEP_ALIVE,
        GONE,
        FAILED,
        CAPTURE,
    }

    private suspend fun runJob(job: FinishingJob): JobEnd {
        val sessionId = job.sessionId
        val startedAt = now()
        var nextStep: FinishStep? = job.nextStep
        val wakeJobCut = wakeJobCuts[sessionId]
        // A wake-job cut counts only when it was recorded for the same step this job resumes at; a
        // cut on any other step counts as zero.
        val cuts = if (wakeJobCut != null && wakeJobCut.first == nextStep) wakeJobCut.second else 0
        val began = job.attempts >= 2
        // Reading is never skipped for being cut short; only two earlier attempts skip it.
        val cutShort = cuts >= 2 && nextStep != FinishStep.Reading
        // A step that already began twice, or that the wake job's end cut short twice, is skipped
        if (nextStep != null && (began || cutShort)) {
            val why = if (began) "began twice" else "the wake job's end cut it short $cuts times"
            log.info("Finishing skipped $nextStep of $sessionId: $why")
            wakeJobCuts.remove(sessionId)
            // Only a Reading step that began twice is marked crashed; one skipped for cuts is not.
            if (began && nextStep == FinishStep.Reading) {
                readingCrashed += sessionId
            }
            // Skipping the last step leaves nothing to run, so the job ends as Finished at once.
            val stepsAfter = FinishStep.entries.getOrNull(nextStep!!.ordinal + 1)
                ?: return JobEnd.Done(
                    outcome = FinishRecordingUseCase.Outcome.Finished,
                    startedAt = startedAt,
                    recovered = job.recovered,
                    redo = job.redo,
                )
            nextStep = stepsAfter
        }
        // The attempt count carries on only while the step is still the one the job recorded;
        // after a skip, the next step starts again at 1.
        val attempt = if (nextStep != null && nextStep == job.nextStep) (job.attempts + 1) else 1
        // The catch blocks read this holder to tell a requested stop from a genuine failure.
        val run = Ref.ObjectRef<Running?>()
        try {
            val coroutineScope = kotlinx.coroutines.coroutineScope {
                runJobBody(job, startedAt, run, sessionId, nextStep, attempt)
            }
            return coroutineScope
        } catch (e: CancellationException) {
            // ensureActive rethrows when the caller's own coroutine was cancelled. Otherwise the
            // cancellation came from within, and a requested stop decides the result.
            coroutineContext.ensureActive()
            val stopped = endOfStop(run = run.element)
            if (stopped == null) {
                log.warn("Finishing of $sessionId was cancelled from inside", e)
                return JobEnd.Failed(null)
            }
            return stopped
        } catch (e: Throwable) {
            // A throw that happens while a stop is underway ends as that stop, not as a failure.
            val stopped = endOfStop(run = run.element)
            if (stopped != null) {
                log.warn("Finishing of $sessionId threw as it was stopped", e)
                return stopped
            }
            log.warn("Finishing of $sessionId failed", e)
            return JobEnd.Failed(e)
        } finally {
            // Cleared on every exit, including skips, stops and failures, so no state outlives the
            // job.
            running = null
            live.value = null
        }
    }

    /**
     * Null means no stop was requested for this run.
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

    private fun progressOf(run: Running): FinishRecordingUseCase.Progress {
        val sessionId = run.job.sessionId
        return FinishRecordingUseCase.Progress(
            beforeStep = { step -> beforeStep(run, step) },
            onNotesReady = { model -> logModel(sessionId, model, now() - run.stepBeganAt) },
            onTranscriptStart = { transcript ->
                run.transcript = transcript
                live.value = Live(sessionId = sessionId, step = FinishStep.Transcript, transcript = TranscriptProgress(model = transcript.model))
            },
            onTranscriptProgress = { fraction ->
                updateLive(sessionId) { state ->
                    state.copy(transcript = state.transcript?.copy(fraction = fraction))
                }
            },
            onTranscriptDone = { better ->
                run.transcript = null
                updateLive(sessionId) { state ->
                    state.copy(transcript = null)
                }
                logBetterTranscript(sessionId, better)
            },
            liveCaptureStillOngoing = { liveCapture(sessionId = sessionId) != null },
            awaitSpeechModelFreed = { awaitSpeechModelFreed(sessionId) },
            onModelLoadWaiting = { wait -> logModelWait(sessionId, wait, now() - run.stepBeganAt) },
            onTodosDecided = { outcome -> log.info("Finishing to-dos of $sessionId: $outcome") },
            onStepFailed = { step, e -> log.warn("Finishing: $step of $sessionId failed", e) },
            onTooLittleText = { tooLittle ->
                if (tooLittle.leavesNoNotes) updateLive(sessionId) { state -> state.copy(leavesNoNotes = true) }
                logTooLittleText(sessionId, tooLittle)
            },
            onNothingFreed = { log.info("Finishing $sessionId: no AI step had anything to do, no model loaded") },
            awaitCaptureSettled = { awaitCaptureSettled(sessionId) },
            onLanguagesDetected = { languages -> logLanguages(sessionId, languages) },
            captureGrowthBytes = { captureGrowthBytes(sessionId) },
            onReadingStart = { reading ->
                run.reading = reading
                if (liveCapture(sessionId = sessionId) != null) {
                    // A reading that starts while live capture is still running is stopped at
                    // once.
                    reading.stop()
                }
            },
            onReadingCounts = { counts -> logReading(sessionId, counts) },
            onRedoCarryOver = { redo -> logRedo(sessionId, redo) },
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

    private fun captureGrowthBytes(sessionId: String): Long {
        // Growth is reported only while a live capture exists; otherwise it is 0.
        if (liveCapture(sessionId = sessionId) == null) return 0L
        val growth = stt.liveModelGrowthBytes()
        if (growth > 0L) {
            log.info(
                "Finishing $sessionId: Gemma 4 E2B's room beside the capture " +
                        "keeps ${growth / (1024L * 1024L)} MB for its speech model"
            )
        }
        return growth
    }
}
