/*
 * Runs a debug memory test for one model id and writes the result to the log instead of the UI.
 * start passes firstLaunch and the run to the inherited once.start. run resolves the id, builds an
 * AppMemtestEngine from injected dependencies and runs DebugMemtest with the active recorder, AI
 * gate, finishing-queue busy state and processing service. It then logs the report line.
 */
package com.lansavio.ui.debug

import android.util.Log
import com.belbelio.aichat.InferenceEngine
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.AiModelPaths
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.first

/**
 * «Memory Leak Test» — запуск DebugMemtest и запись результата в лог,
 * а не во всплывашку и не в UI.
 */
class DebugMemtestViewModel @Inject constructor(
    private val llmRepository: LlmRepository,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val modelPaths: AiModelPaths,
    private val settingsRepository: SettingsRepository,
    private val aiGate: AiWorkGate,
    private val finishingQueue: FinishingQueue,
    private val activeRecorder: ActiveRecorder,
    private val processingService: LlmProcessingServiceController,
    private val inferenceEngine: InferenceEngine,
) : DebugRunViewModel() {

    /**
     * Returns whatever once.start returns. run receives the started callback and forwards it to
     * DebugMemtest as onStarted.
     */
    internal fun start(modelId: String, firstLaunch: Boolean): DebugRun? =
        once.start(firstLaunch) { started -> run(modelId, started) }

    private suspend fun run(modelId: String, started: () -> Unit) {
        // Model.of yields null for ids it does not recognise. The warning names e2b and 1b as the
        // accepted ids.
        val model = DebugMemtest.Model.of(modelId)
        if (model == null) {
            // Неизвестное значение аргумента: лог-заметка, не падение.
            Log.w(TAG, "Memtest: no model $modelId, only e2b or 1b")
            return
        }

        // Собираем движок из живых зависимостей DI. Провайдеры читаются
        // на каждый вызов, а не снимком.
        val engine = AppMemtestEngine(
            llm = llmRepository,
            loadFinishingModel = loadFinishingModel,
            withVariant = { load ->
                inferenceEngine.withDebugLoadSettings(load)
            },
            livePath = { modelPaths.livePath(settingsRepository.getSettings().first()) },
        )

        // Only cancellation is caught here. Any other exception from the run leaves run without a
        // report or a log line.
        val report = try {
            DebugMemtest(
                recorder = activeRecorder.current,
                gate = aiGate,
                finishingBusy = finishingQueue.busy,
                processing = processingService,
                engine = engine,
            ).run(model, onStarted = started)
        } catch (e: CancellationException) {
            // Экран закрыт во время прогона — прогон ОТМЕНЁН. Стандарт корутин:
            // отмену перебрасываем, а не глотаем.
            Log.w(TAG, "Memtest ${model.id} cancelled: the screen was closed; the model is let go")
            throw e
        }
        val line = report.line(model)
        // A Done outcome logs at info level and every other outcome at warning level, with the
        // same line text.
        if (report.outcome is DebugMemtest.Outcome.Done) Log.i(TAG, line) else Log.w(TAG, line)
    }

    private companion object {
        /**
         * Tag for every log call in run.
         */
        const val TAG = "DebugTools"
    }
}
