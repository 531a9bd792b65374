package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.ProcessingHolders
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase
import com.lansavio.domain.usecase.llm.RewriteOutcome
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionDetailsViewModel(
    private val rewriteNotesUseCase: RewriteNotesUseCase,
    private val initializeLlmUseCase: InitializeLlmUseCase,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val llmProcessingServiceController: LlmProcessingServiceController,
    private val finishingQueue: FinishingQueue,
    private val aiGate: AiWorkGate,
    private val activeRecorder: ActiveRecorder,
    private val sessionId: String,
) : ViewModel() {

    private var rewriteJob: Job? = null

    private val _uiState = MutableStateFlow(SessionDetailsUiState())

    /**
     * Rewrites the session's AI notes. The processing flag is held for the
     * whole run and released again however the rewrite ends.
     */
    private suspend fun rewrite(onReplaced: () -> Unit) {
        // Shown before the try, and the finally clears it even if startProcessing throws.
        _uiState.update { it.copy(rewrite = RewriteProgress()) }
        try {
            // Set before the model loads and kept until the rewrite is over.
            llmProcessingServiceController.startProcessing(ProcessingHolders.rewrite(sessionId))
            val settings = settingsRepository.getSettings().first()
            // Resolving the path is kept off the main thread.
            val modelPath = withContext(Dispatchers.IO) { resolveModelPath(this@SessionDetailsViewModel, settings) }
            when {
                !settings.llmEnabled || modelPath == null ->
                    reportError(DetailsError.NoModel)

                else -> {
                    // A device known to be short of memory runs the model
                    // with conservative threading.
                    if (settings.memoryConstrainedDetected) {
                        llmRepository.useConservativeThreads()
                    }
                    // The model is always loaded without the GPU here.
                    initializeLlmUseCase(modelPath, useGpu = false).fold(
                        onSuccess = {
                            if (!readingsReady(EnsureReadingsUseCase.Work.REWRITE)) {
                                reportError(DetailsError.RewriteFailed)
                                // Leaves only the success branch; the finally still releases the
                                // holder.
                                return@fold
                            }
                            val mayRelease = activeRecorder.mayRelease(this)
                            rewriteNotesUseCase(
                                sessionId = sessionId,
                                mayReleaseModel = mayRelease,
                                onModelResolved = { logModel("Rewrite", it) },
                                onProgress = { progress ->
                                    _uiState.update { it.copy(rewrite = it.rewrite?.copy(progress = progress)) }
                                },
                            ).also {
                                // onReplaced runs before the cancellation check, so a replacement
                                // that finished just as the job was cancelled is still recorded.
                                // The check then throws out of rewrite, so neither outcome below
                                // is reported and the caller's storeType is skipped.
                                if (it.getOrNull() == RewriteOutcome.Replaced) onReplaced()
                                coroutineContext.ensureActive()
                            }.onSuccess { outcome ->
                                if (outcome == RewriteOutcome.TooLittle) {
                                    reportError(DetailsError.TooShort)
                                }
                            }.onFailure { error ->
                                // `ensureActive` above re-raises a cancellation;
                                // only a real failure is reported.
                                Log.e("SessionDetailsVM", "Rewriting the notes failed", error)
                                reportError(DetailsError.RewriteFailed)
                            }
                        },
                        onFailure = { error ->
                            Log.e("SessionDetailsVM", "Rewrite: LLM initialization failed", error)
                            reportError(DetailsError.ModelFailed)
                        },
                    )
                }
            }
        } finally {
            // Runs on success, on error and on cancellation, so the progress state, the processing
            // holder and the job reference never outlive the run.
            _uiState.update { it.copy(rewrite = null) }
            llmProcessingServiceController.stopProcessing(ProcessingHolders.rewrite(sessionId))
            // Cleared from inside the job itself, so a finished or cancelled rewrite leaves no
            // stale handle behind.
            rewriteJob = null
        }
    }

    /**
     * Changes the session's type. Where the new type has notes, the notes
     * are first rewritten under it through the AI gate, and the type is
     * stored only once they have been replaced.
     */
    fun changeType(categoryId: String) {
        val state = _uiState.value
        if (state.rewrite != null || state.todoSearch != null || state.finishing != null) return
        _uiState.update { it.copy(error = null) }
        if (!state.rewritesNotesFor(categoryId)) {
            // A type without notes is only stored.
            viewModelScope.launch { storeType(categoryId) }
            return
        }
        rewriteJob = viewModelScope.launch {
            // Local to this launch, so each change of type starts from false.
            var replaced = false
            val ran = aiGate.runGated(
                "rewrite",
                isAiActive = { finishingQueue.busy.value },
                onStart = {
                    // The waiting is visible, but the type is not stored yet,
                    // so a cancel here has reverted nothing.
                    _uiState.update { it.copy(rewrite = RewriteProgress(awaitingAi = true)) }
                },
            ) {
                rewrite {
                    // Set only once the rewrite has actually replaced the notes.
                    replaced = true
                }
                // Stored only after the notes have been regenerated under the
                // new type.
                if (replaced) storeType(categoryId)
            }
            // When the gate does not run the block, nothing was rewritten or stored, and the user
            // is told the AI is busy.
            if (!ran) reportError(DetailsError.AiBusy)
        }
    }
}
