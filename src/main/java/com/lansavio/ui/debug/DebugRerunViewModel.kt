/*
 * Builds and launches a debug rerun of the finishing steps for a session. start passes the launch
 * extras through the base class's once guard. It then builds a DebugRerun around the current
 * recorder, the AI work gate, the finishing queue's busy state and the processing service, and
 * runs it with the parsed arguments. engine wires an AppRerunEngine whose factory builds a
 * FinishingStepRerun, handing the answer log that the engine supplies to every model-calling use
 * case instead of the injected one. A cancellation is logged and rethrown, so the caller still
 * sees the rerun as cancelled.
 */
package com.lansavio.ui.debug

import android.util.Log
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.monitor.ThermalMonitor
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.time.TimeExpressionParser
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.finish.FinishingStepRerun
import com.lansavio.domain.usecase.finish.ReadingStep
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateSessionTitleUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.llm.NotesLog
import com.lansavio.domain.usecase.llm.PromptEchoLog
import com.lansavio.domain.usecase.todo.AnswerLog
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.ExtractTodosUseCase
import com.lansavio.domain.usecase.todo.FoundTodosLog
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.AiModelPaths
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * The debug rerun screen. It builds a [DebugRerun] from the launch extras and runs it
 * with an [engine] whose finishing steps write their answers to the rerun's log.
 */
@HiltViewModel
class DebugRerunViewModel @Inject constructor(
    private val transcriptionRepository: TranscriptionRepository,
    private val notesLanguage: NotesLanguageResolver,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val resourceProvider: ResourceProvider,
    private val thermalMonitor: ThermalMonitor,
    private val echoLog: PromptEchoLog,
    private val notesLog: NotesLog,
    private val answerLog: AnswerLog,
    private val foundLog: FoundTodosLog,
    private val timeParser: TimeExpressionParser,
    private val todoRepository: TodoRepository,
    private val reminderScheduler: ReminderScheduler,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val modelPaths: AiModelPaths,
    private val aiGate: AiWorkGate,
    private val finishingQueue: FinishingQueue,
    private val activeRecorder: ActiveRecorder,
    private val processingService: LlmProcessingServiceController,
    private val readingStep: ReadingStep,
    private val ensureReadings: EnsureReadingsUseCase,
) : DebugRunViewModel() {

    /**
     * firstLaunch goes only to once.start. The block gets started from that guard and passes it to
     * run unchanged. Because the try expression ends the lambda, run's result is the block's
     * value.
     */
    internal fun start(extras: Map<String, String>, firstLaunch: Boolean): DebugRun? =
        once.start(firstLaunch) { started ->
            val args = DebugRerun.Args.of(extras)
            // The collaborators are gathered when the block runs. activeRecorder.current is read
            // at that moment, and engine() builds a new engine for each start. Warnings and info
            // messages are both written under the same tag.
            val rerun = DebugRerun(
                recorder = activeRecorder.current,
                gate = aiGate,
                finishingBusy = finishingQueue.busy,
                processing = processingService,
                engine = engine(),
                warn = { Log.w(TAG, it) },
                log = { Log.i(TAG, it) },
            )
            // Only cancellation is caught here. Any other exception from run leaves this block
            // without a log line.
            try {
                rerun.run(args, started)
            } catch (e: CancellationException) {
                // Closing the screen cancels the rerun; log it and pass the cancellation on
                Log.w(TAG, "Debug rerun cancelled: the screen was closed; the model is let go")
                // Rethrowing keeps the coroutine cancelled. Swallowing the exception would let the
                // block return normally, as if the rerun had finished.
                throw e
            }
        }

    private fun engine() = AppRerunEngine(
        llm = llmRepository,
        loadFinishingModel = loadFinishingModel,
        transcriptionRepository = transcriptionRepository,
        kept = answerLog,
        livePath = { modelPaths.livePath(settingsRepository.getSettings().first()) },
        readingsOf = { session -> ensureReadings(session, EnsureReadingsUseCase.Work.RERUN) },
    ) { answers ->
        FinishingStepRerun(
            transcriptionRepository = transcriptionRepository,
            notesLanguage = notesLanguage,
            finalInsight = GenerateFinalInsightUseCase(
                llmRepository = llmRepository,
                settingsRepository = settingsRepository,
                resourceProvider = resourceProvider,
                echoLog = echoLog,
                notesLog = notesLog,
                answerLog = answers,
            ),
            batchInsight = GenerateBatchInsightUseCase(
                llmRepository = llmRepository,
                settingsRepository = settingsRepository,
                resourceProvider = resourceProvider,
                thermalMonitor = thermalMonitor,
                echoLog = echoLog,
                notesLog = notesLog,
                answerLog = answers,
            ),
            sessionTitle = GenerateSessionTitleUseCase(
                llmRepository = llmRepository,
                resourceProvider = resourceProvider,
                echoLog = echoLog,
                notesLog = notesLog,
                answerLog = answers,
            ),
            sessionTodos = ExtractSessionTodosUseCase(
                settingsRepository = settingsRepository,
                transcriptionRepository = transcriptionRepository,
                todoRepository = todoRepository,
                extractTodos = ExtractTodosUseCase(
                    llmRepository,
                    resourceProvider,
                    timeParser,
                    answerLog = answers,
                    foundLog = foundLog,
                ),
                reminderScheduler = reminderScheduler,
                notesLanguage = notesLanguage,
            ),
            reading = readingStep,
        )
    }

    /**
     * TAG is shared by the warn and log callbacks and by the cancellation message, so all rerun
     * output appears under one tag.
     */
    private companion object {
        // Log tag for the debug tooling
        const val TAG = "DebugTools"
    }
}
