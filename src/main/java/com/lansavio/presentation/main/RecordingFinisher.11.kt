package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.reading.ReaderAvailability
import com.lansavio.domain.reading.ReaderStatus
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TranscriptionRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

@Singleton
class RecordingFinisher @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val modelPaths: AiModelPaths,
    private val transcriptionRepository: TranscriptionRepository,
    private val firstRun: dagger.Lazy<FirstRunCoordinator>,
    private val reader: ReaderAvailability,
    private val notesReady: NotesReadyCue,
    private val modelRechecks: Flow<Unit>,
    private val now: () -> Long,
    private val log: FinisherLog,
) : FinishingQueue {
    private val waitingForModel = MutableStateFlow<Map<String, Waits>>(emptyMap())
    @Volatile private var memoryPauseUntil: Long? = null

    private suspend fun modelWaitOver(): Boolean = try {
        val settings = settingsRepository.settings.first()
        val livePath = modelPaths.livePath(settings)
        !waitsForModel(settings, livePath)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not logged and swallowed as a failure.
        throw e
    } catch (e: Exception) {
        log.warn("Finishing could not tell whether the AI model is in", e)
        // When the check fails, the sessions keep waiting.
        false
    }

    internal fun waitsForModel(settings: AppSettings, livePath: String?): Boolean {
        return settings.llmEnabled &&
            livePath == null &&
            firstRun.get().state.value.aiModelPending
    }

    internal suspend fun readerOnItsWay(settings: AppSettings): Boolean {
        if (!settings.llmEnabled) return false
        val status = try {
            reader.status()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not tell whether the reader is on its way", e)
            // When the status is unknown, the reader is not treated as on its way.
            return false
        }
        return status == ReaderStatus.ON_ITS_WAY
    }

    // While sessions wait for the model, every change that may bring it in kicks the queue again.
    private suspend fun kickWhenModelMayBeIn() {
        // distinctUntilChanged restarts the watch only when the map flips between empty and
        // non-empty, and collectLatest cancels the watch once nothing waits.
        waitingForModel
            .map { it.isNotEmpty() }
            .distinctUntilChanged()
            .collectLatest { waiting ->
                if (!waiting) return@collectLatest
                merge(
                    firstRun.get().state.map { it.aiModelPending }.distinctUntilChanged().map { },
                    reader.changes,
                    settingsRepository.settings
                        .map { it.llmEnabled to (it.enhancedAudioPath != null) }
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

    private suspend fun announceNotes(sessionId: String) {
        try {
            val insights = transcriptionRepository
                .getInsightsBySession(sessionId)
                .first()
            // An empty insight list gives no cue.
            if (insights.isNotEmpty()) notesReady.notesReady(sessionId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Finishing could not say that the notes of $sessionId are ready", e)
        }
    }

    private suspend fun awaitMemoryPause() {
        val until = memoryPauseUntil ?: return
        // The wait is capped at one minute and never negative. With until = now + 90_000 it waits
        // 60_000 ms, and with a past deadline it waits none.
        val left = (until - now()).coerceIn(0L, 60_000L)
        if (left > 0) {
            log.info("Finishing waits $left ms for memory before the next run")
            delay(left)
        }
        // Cleared after waiting, so one pause delays a single run.
        memoryPauseUntil = null
    }

}
