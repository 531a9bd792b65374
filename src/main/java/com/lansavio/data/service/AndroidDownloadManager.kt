package com.lansavio.data.service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.DownloadFailure
import com.lansavio.domain.model.DownloadProgress
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.PauseReason
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.repository.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Intent actions for the download service, matched by exact string.
 */
private const val ACTION_START_DOWNLOAD = "com.lansavio.action.START_DOWNLOAD"

private const val ACTION_STOP_DOWNLOAD = "com.lansavio.action.STOP_DOWNLOAD"

/** The download service, named by its class name rather than imported. */
private const val MODEL_DOWNLOAD_SERVICE_CLASS = "com.lansavio.service.ModelDownloadService"

private const val TAG = "AndroidDownloadManager"

/**
 * Starts, holds and cancels the model downloads. Each kind of model (speech, AI, reader, speech
 * vocabulary) has one job, running in this manager's own scope so that it outlives any screen;
 * [ModelDownloadService] only keeps the app in the foreground while one runs. The progress goes
 * to [DownloadStateManager].
 */
@Singleton
class AndroidDownloadManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val states: DownloadStateManager,
    private val modelDownloadManager: ModelDownloadManager,
    private val settingsRepository: SettingsRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One download job: the state it reports, the model it serves and how to run it again. */
    private inner class Slot<M>(
        val state: MutableStateFlow<DownloadState>,
        val model: MutableStateFlow<M?>,
    ) {
        var job: Job? = null
        var again: (() -> Unit)? = null

        @Synchronized
        fun run(
            what: M,
            download: () -> Flow<ModelDownloadManager.DownloadProgress>,
            done: suspend () -> Unit = {},
        ) {
            job?.cancel()
            again = { run(what, download, done) }
            // Running from the moment it is asked for, with the bytes this model was last seen at.
            // The state changes before the model, so no reader pairs the new model with the old
            // model's outcome.
            val last = DownloadServiceRules.progressOf(state.value).takeIf { model.value == what }
            state.value = DownloadState.Downloading(last ?: NOTHING_YET)
            model.value = what
            val next = scope.launch(start = CoroutineStart.LAZY) {
                val self = coroutineContext.job
                try {
                    download().collect { p ->
                        val progress = DownloadProgress(p.bytesDownloaded, p.totalBytes, p.percentage, p.verifying)
                        report(self, if (p.verifying) DownloadState.Verifying(progress) else DownloadState.Downloading(progress))
                    }
                    done()
                    report(self, DownloadState.Completed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Download of $what failed", e)
                    report(self, DownloadState.Error(DownloadFailure.of(e), e.message ?: e.javaClass.simpleName))
                }
            }
            job = next
            next.start()
            startService()
        }

        /** Only the job still in charge may report; a cancelled one stays silent. */
        @Synchronized
        fun report(from: Job, now: DownloadState) {
            if (job === from) state.value = now
        }

        @Synchronized
        fun stop(now: DownloadState, keepAgain: Boolean = false) {
            job?.cancel()
            job = null
            if (!keepAgain) again = null
            state.value = now
        }

        @Synchronized
        fun hold(what: M, now: DownloadState) {
            stop(now)
            model.value = what
        }
    }

    private val stt = Slot(states.stt, states.sttFor)
    private val llm = Slot(states.llm, states.llmFor)
    private val reader = Slot(states.reader, states.readerFor)
    private val vocabulary = Slot(states.vocabulary, MutableStateFlow<Unit?>(null))
    private val slots = listOf(stt, llm, reader, vocabulary)

    fun startSttDownload(model: SpeechModelId) = stt.run(model, { modelDownloadManager.downloadSttModel(model) })

    fun startReaderDownload(model: ReaderModelId) =
        reader.run(model, { modelDownloadManager.downloadReaderModel(model) })

    fun startVocabularyDownload() = vocabulary.run(Unit, { modelDownloadManager.downloadSpeechVocabulary() })

    /** Downloads [variant], continuing from its part-finished file where there is one. */
    fun startLlmDownload(variant: LlmModelVariant) {
        val config = modelConfigForVariant(variant)
        llm.run(
            variant,
            { modelDownloadManager.downloadLlmModel(config.llmUrl, config.llmFilename, config.llmSpec) },
            { selectIfNoneUsable(variant, config.llmFilename) },
        )
    }

    /** The download keeps its part-finished file, so a resume is a start that picks it up. */
    fun resumeLlmDownload(variant: LlmModelVariant) = startLlmDownload(variant)

    /** Cancelling keeps the part-finished files, so a later start resumes from them. */
    fun cancelSttDownload() = cancel(stt)

    fun cancelReaderDownload() = cancel(reader)

    fun cancelLlmDownload() = cancel(llm)

    fun holdSttDownload(model: SpeechModelId, reason: PauseReason, progress: DownloadProgress?) =
        stt.hold(model, DownloadState.Paused(reason, progress))

    fun holdReaderDownload(model: ReaderModelId, reason: PauseReason, progress: DownloadProgress?) =
        reader.hold(model, DownloadState.Paused(reason, progress))

    fun holdLlmDownload(variant: LlmModelVariant, reason: PauseReason, progress: DownloadProgress?) =
        llm.hold(variant, DownloadState.Paused(reason, progress))

    /**
     * While [busy], every running download pauses for the recording; once the recorder is free,
     * the downloads it paused go on.
     */
    fun holdForRecording(busy: Boolean) {
        for (slot in slots) {
            val state = slot.state.value
            if (busy && DownloadServiceRules.isRunning(state)) {
                slot.stop(DownloadState.Paused(PauseReason.RECORDING, DownloadServiceRules.progressOf(state)), keepAgain = true)
            } else if (!busy && (state as? DownloadState.Paused)?.reason == PauseReason.RECORDING) {
                slot.again?.invoke()
            }
        }
        if (busy) startService()
    }

    /** Brings the download service back to the front while a download still needs it. */
    fun keepInForeground() {
        if (slots.any { DownloadServiceRules.keepsServiceRunning(it.state.value) }) startService()
    }

    private fun cancel(slot: Slot<*>) {
        slot.stop(DownloadState.Idle)
        if (slots.none { DownloadServiceRules.keepsServiceRunning(it.state.value) }) tellService(ACTION_STOP_DOWNLOAD)
    }

    /**
     * A finished AI model that writes live notes is chosen when the settings name none that is on
     * the phone, so the notes have a model to work with.
     */
    private suspend fun selectIfNoneUsable(variant: LlmModelVariant, filename: String) {
        if (!variant.writesLiveNotes) return
        val settings = settingsRepository.settings.first()
        val chosen = modelConfigForVariant(settings.llmModelVariant).llmFilename
        if (settings.llmModelPath.isNotEmpty() && modelDownloadManager.getLlmModelPath(chosen) != null) return
        val path = modelDownloadManager.getLlmModelPath(filename) ?: return
        settingsRepository.updateSettings(settings.copy(llmModelPath = path, llmModelVariant = variant))
    }

    private fun startService() = tellService(ACTION_START_DOWNLOAD)

    private fun tellService(action: String) {
        val intent = Intent(action).setClassName(context, MODEL_DOWNLOAD_SERVICE_CLASS)
        try {
            if (action == ACTION_START_DOWNLOAD) context.startForegroundService(intent) else context.startService(intent)
        } catch (e: IllegalStateException) {
            // Refused from the background: the downloads go on in this scope without it.
            Log.w(TAG, "Download service not started: ${e.message}")
        }
    }

    private companion object {
        val NOTHING_YET = DownloadProgress(0L, 0L, 0)
    }
}
