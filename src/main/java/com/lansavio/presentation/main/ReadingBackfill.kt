/*
 * Watches for reasons to redo recordings that the reader has read, and hands those recordings to
 * the finishing queue. Nothing happens until start is called; start launches one collector in the
 * class's own scope. Each trigger runs look, which checks due, waits out any live capture, loads
 * the candidates and queues them. The started flag and the recorder snapshot flow are the only
 * state the class keeps between passes.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.reading.ReaderAvailability
import com.lansavio.domain.reading.ReaderStatus
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TranscriptionRepository
import dagger.Lazy
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Queues recordings whose lines the reader has read to be finished again, looking each time the
 * reader, the AI model settings or the first run change.
 */
@Singleton
class ReadingBackfill internal constructor(
    private val queue: FinishingQueue,
    private val transcriptionRepository: TranscriptionRepository,
    private val reader: ReaderAvailability,
    private val settingsRepository: SettingsRepository,
    private val modelPaths: AiModelPaths,
    private val firstRun: () -> FirstRunCoordinator,
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val scope: CoroutineScope,
    private val log: FinisherLog,
) {

    /**
     * Builds its own scope. SupervisorJob keeps one failed child from cancelling the scope, and
     * the handler logs uncaught errors through Logcat. FirstRunCoordinator is resolved only when
     * firstRun is first invoked.
     */
    @Inject
    constructor(
        queue: FinishingQueue,
        transcriptionRepository: TranscriptionRepository,
        reader: ReaderAvailability,
        settingsRepository: SettingsRepository,
        modelPaths: AiModelPaths,
        firstRun: Lazy<FirstRunCoordinator>,
        activeRecorder: ActiveRecorder,
    ) : this(
        queue,
        transcriptionRepository,
        reader,
        settingsRepository,
        modelPaths,
        firstRun::get,
        activeRecorder.current,
        CoroutineScope(
            SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, cause ->
                FinisherLog.Logcat.warn("Backfill of readings hit an unexpected error", cause)
            },
        ),
        FinisherLog.Logcat,
    )

    private val started = AtomicBoolean(false)

    fun start() {
        // compareAndSet turns repeated or concurrent calls into no-ops, so only one collector ever
        // runs.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // flowOf(Unit) runs one look straight away. conflate drops triggers that arrive while
            // a look runs, so a burst of changes leads to at most one further look. catch sees
            // only errors from these upstream flows; errors thrown out of look reach the scope's
            // handler instead.
            merge(flowOf(Unit), reader.changes, settingChanges(), firstRunChanges())
                .conflate()
                .catch { log.warn("Backfill of readings hit an unexpected error", it) }
                .collect { look() }
        }
    }

    /**
     * Emits once for the first settings value, then again only when llmEnabled flips. Changes to
     * other settings cause no look.
     */
    private fun settingChanges(): Flow<Unit> =
        settingsRepository.settings.map { it.llmEnabled }.distinctUntilChanged().map { }

    /**
     * Invoked when start merges its flows, so the lazy coordinator is created at that point.
     */
    private fun firstRunChanges(): Flow<Unit> =
        firstRun().state.map { it.aiModelPending }.distinctUntilChanged().map { }

    private suspend fun look() {
        while (due()) {
            // Suspends until the snapshot stops being a live capture, then rechecks due, since
            // conditions may have changed while waiting.
            if (recorder.value.isLiveCapture()) {
                recorder.first { !it.isLiveCapture() }
                continue
            }
            val candidates = try {
                transcriptionRepository.backfillCandidates(MAX_FAILURES)
                    .filter { transcriptionRepository.getLinesWithReadings(it).readByReader }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                log.warn("Backfill of readings could not read the recordings", cause)
                return
            }
            // An empty result ends the pass; a later trigger will look again.
            if (candidates.isEmpty()) return
            var queued = 0
            var sawRecording = false
            for (sessionId in candidates) {
                // A live recording stops this pass; the rest wait for the next look.
                if (recorder.value.isLiveCapture()) {
                    sawRecording = true
                    break
                }
                // redo returns whether the session was queued, so queued counts only accepted
                // ones. For example, if a recording starts before the third of five candidates,
                // queued is at most 2 and the loop goes back to wait at the live-capture check.
                if (queue.redo(sessionId)) queued++
            }
            log.info(
                "Backfill of readings queued $queued of ${candidates.size} Malayalam recordings " +
                    "to be made again over their readings",
            )
            // Looks again only when a live recording cut this pass short.
            if (!sawRecording) return
        }
    }

    private suspend fun due(): Boolean {
        try {
            val settings = settingsRepository.settings.first()
            // Due only with the AI model switched on, its file in place or still pending from the
            // first run, and the reader present.
            if (!settings.llmEnabled) return false
            // With llmEnabled on, a null livePath still counts as due while aiModelPending is
            // true.
            if (modelPaths.livePath(settings) == null && !firstRun().state.value.aiModelPending) {
                return false
            }
            return reader.status() == ReaderStatus.PRESENT
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Any failure is treated as not due, which ends look quietly.
            log.warn("Backfill of readings could not tell whether the reader and the AI model are in", cause)
            return false
        }
    }

    companion object {
        // Failure limit handed to backfillCandidates.
        const val MAX_FAILURES = 2
    }
}
