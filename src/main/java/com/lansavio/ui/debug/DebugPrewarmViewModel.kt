package com.lansavio.ui.debug

import android.util.Log
import com.belbelio.aichat.InferenceEngine
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.monitor.ModelLoadPacing
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.repository.FinishingModelRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.AiModelPaths
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Measures a model's page cache read throughput: the model's files have
 * their cached pages dropped and are then read back at a paced rate, and
 * the outcome is logged (see DebugPrewarm).
 *
 * Models come by name: e2b, 1b, parakeet, cohere or ml.
 */
@HiltViewModel
class DebugPrewarmViewModel @Inject constructor(
    private val pacing: ModelLoadPacing,
    private val inferenceEngine: InferenceEngine,
    private val finishingModels: FinishingModelRepository,
    private val modelPaths: AiModelPaths,
    private val settingsRepository: SettingsRepository,
    private val downloads: ModelDownloadManager,
    private val aiGate: AiWorkGate,
    private val finishingQueue: FinishingQueue,
    private val activeRecorder: ActiveRecorder,
    private val processingService: LlmProcessingServiceController,
) : DebugRunViewModel() {

    /**
     * Starts the run for model [modelId] (see [DebugPrewarm.Model.of]) at
     * [rate] MB/s, which must be 10-1000; otherwise the run only logs a
     * warning. [firstLaunch] is handed to the run guard.
     */
    internal fun start(modelId: String, rate: String, firstLaunch: Boolean): DebugRun? =
        once.start(firstLaunch) { started -> run(modelId, rate, started) }

    private suspend fun run(modelId: String, rateText: String, started: () -> Unit) {
        val model = DebugPrewarm.Model.of(modelId)
        // An unknown name ends the run here, before started is ever called.
        if (model == null) {
            Log.w(TAG, "Prewarm: no model $modelId, only e2b, 1b, parakeet, cohere or ml")
            return
        }
        // Surrounding spaces are dropped and out-of-range values become null, so " 200 " gives 200
        // while "5" or "abc" gives null.
        val rate = rateText.trim().toIntOrNull()?.takeIf { it in 10..1000 }
        if (rate == null) {
            Log.w(TAG, "Prewarm ${model.id}: no rate of 10-1000 MB/s given (rate=$rateText)")
            return
        }
        // Built afresh on each run, so it sees the recorder, queue busy state and service as they
        // are when this run starts.
        val prewarm = DebugPrewarm(activeRecorder.current, aiGate, finishingQueue.busy, processingService)
        val report = try {
            prewarm.run(
                model,
                { filesOf(model) },
                { inferenceEngine.dropCachedPages(it.path) },
                { pacing.probe(model.id, it, rate) },
                started,
            )
        } catch (e: CancellationException) {
            Log.w(TAG, "Prewarm ${model.id} cancelled: the screen was closed")
            // java.util.concurrent.CancellationException is the type coroutine cancellation
            // throws, so closing the screen lands here; rethrowing it keeps the coroutine
            // cancelled instead of going on to log a report.
            throw e
        }
        val line = report.line(model)
        // Only a Done outcome logs at info level; every other outcome logs as a warning.
        if (report.outcome is DebugPrewarm.Outcome.Done) Log.i(TAG, line) else Log.w(TAG, line)
    }

    /**
     * The model's resolved files, or null when it is not set up.
     */
    private suspend fun filesOf(model: DebugPrewarm.Model): List<File>? = when (model) {
        DebugPrewarm.Model.E2B -> finishingModels.enabledModelPath()?.let { listOf(File(it)) }
        DebugPrewarm.Model.LIVE -> modelPaths.livePath(settingsRepository.settings.first())?.let { listOf(File(it)) }
        DebugPrewarm.Model.PARAKEET -> speechFiles(SpeechModelId.PARAKEET_V3)
        DebugPrewarm.Model.COHERE -> speechFiles(SpeechModelId.COHERE_TRANSCRIBE)
        DebugPrewarm.Model.MALAYALAM -> speechFiles(SpeechModelId.INDICCONFORMER_ML)
    }

    /**
     * The speech model's files, present or not, or null when the model has
     * no download directory.
     */
    private suspend fun speechFiles(id: SpeechModelId): List<File>? = withContext(Dispatchers.IO) {
        // A missing download directory counts as not set up.
        val dir = downloads.getSttModelPath(id) ?: return@withContext null
        // One file per spec name in that directory, in spec order, whether or not it exists yet.
        SpeechModels.of(id).specs.map { File(dir, it.name) }
    }

    private companion object {
        const val TAG = "DebugTools"
    }
}
