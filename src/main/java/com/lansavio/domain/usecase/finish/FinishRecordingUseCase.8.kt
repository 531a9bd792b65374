package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.BatchInsightProgress
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase

/**
 * Holds the request, redo outcome and progress hooks of a finish run. Only sessionId and
 * aiAvailable lack defaults in Request. A bare Progress() lets every step go ahead: beforeStep and
 * awaitCaptureSettled return true and awaitSpeechModelFreed returns at once. It reports no live
 * capture and zero capture growth, and drops every event.
 */
class FinishRecordingUseCase {

    /** The inputs of a finish run for one session. */
    data class Request(
        val sessionId: String,
        val aiAvailable: Boolean,
        val mayChangeModel: Boolean = true,
        val resumeFrom: FinishStep? = null,
        val recovered: Boolean = false,
        val recognizerFailed: Boolean = false,
        val modelPending: Boolean = false,
        val readerPending: Boolean = false,
        val redo: Boolean = false,
    )

    /**
     * The outcome of a redo: whether the notes and the name were kept, and how many todos were
     * kept or replaced.
     */
    data class Redo(
        val notesKept: Boolean,
        val nameKept: Boolean,
        val todosKept: Int,
        val todosReplaced: Int,
    )

    /** The per-step observation hooks. Every one has a default. */
    class Progress(
        val beforeStep: suspend (FinishStep) -> Boolean = { true },
        val onModel: (FinishingModel) -> Unit = {},
        val onBatchProgress: (BatchInsightProgress) -> Unit = {},
        val onTranscriptStart: (BetterTranscriptRun) -> Unit = {},
        val onTranscriptProgress: (Float) -> Unit = {},
        val onBetterTranscript: (BetterTranscript) -> Unit = {},
        val captureLive: () -> Boolean = { false },
        val awaitSpeechModelFreed: suspend () -> Unit = {},
        val onModelWait: (ModelWait) -> Unit = {},
        val onTodos: (ExtractSessionTodosUseCase.Outcome) -> Unit = {},
        val onStepFailed: (FinishStep, Throwable) -> Unit = { _, _ -> },
        val onTooLittleText: (TooLittleText) -> Unit = {},
        val onNoModelNeeded: () -> Unit = {},
        val awaitCaptureSettled: suspend () -> Boolean = { true },
        val onLanguages: (Languages) -> Unit = {},
        val captureGrowthBytes: () -> Long = { 0L },
        val onReadingStart: (ReadingRun) -> Unit = {},
        val onReading: (ReadingStep.Counts) -> Unit = {},
        val onRedo: (Redo) -> Unit = {},
    )
}
