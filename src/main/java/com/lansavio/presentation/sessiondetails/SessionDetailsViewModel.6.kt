package com.lansavio.presentation.sessiondetails

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import com.lansavio.domain.finish.ProcessingHolders
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.finish.EnsureReadingsUseCase
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.presentation.main.ActiveRecorder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class SessionDetailsViewModel(
    private val initializeLlmUseCase: InitializeLlmUseCase,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val todoRepository: TodoRepository,
    private val llmProcessingServiceController: LlmProcessingServiceController,
    private val activeRecorder: ActiveRecorder,
    private val sessionId: String,
) : ViewModel() {

    private var rewriteJob: Job? = null
    private var todoSearchJob: Job? = null
    private val _uiState = MutableStateFlow(SessionDetailsUiState())
    private val _notices = Channel<DetailsNotice>(Channel.BUFFERED)

    /** Runs the text pass again for this session. */
    private suspend fun makeAgain(onStep: (MakeTextAgainUseCase.Step) -> Unit, onStored: () -> Unit) {
        // A fresh RewriteProgress replaces any progress left from an earlier run.
        _uiState.update { it.copy(rewrite = RewriteProgress()) }
        try {
            llmProcessingServiceController.startProcessing(ProcessingHolders.rewrite(sessionId))

            val settings = settingsRepository.getSettings().first()
            val modelPath = withContext(Dispatchers.IO) { modelPathFor(settings) }
            // A disabled LLM and a missing model give the same NoModel error.
            if (!settings.llmEnabled || modelPath == null) {
                reportError(DetailsError.NoModel)
                return
            }
            // Memory-constrained devices run the model on fewer threads.
            if (settings.memoryConstrainedDetected) {
                llmRepository.useConservativeThreads()
            }
            // onFailure is inline, so this return leaves makeAgain itself, and the finally block
            // still runs.
            initializeLlmUseCase(modelPath, false).onFailure {
                Log.e(TAG, "Text again: LLM initialization failed", it)
                reportError(DetailsError.ModelFailed)
                return
            }

            // The readings must be ready before the pass, and a failure here counts as
            // RewriteFailed.
            if (!readingsReady(EnsureReadingsUseCase.Work.TEXT_AGAIN)) {
                reportError(DetailsError.RewriteFailed)
                return
            }

            // The to-do list from before the pass, compared with the new one afterwards.
            val startedAt = SystemClock.elapsedRealtime()
            // Snapshot taken before the pass, because the pass may rewrite this session's to-dos.
            val previousTodos = todoRepository.observeForSession(sessionId).first()
            // Asked once, before the pass starts.
            val mayReleaseModel = activeRecorder.mayRelease(this@SessionDetailsViewModel)
            val result = withContext(Dispatchers.Default) {
                makeAgainResult(mayReleaseModel, onStep, { onStored() })
            }
            // If the caller was cancelled while the pass ran, stop here so no errors or notices
            // are reported for an abandoned run.
            coroutineContext.ensureActive()
            // Whole seconds by integer division: 2500 ms elapsed gives 2.
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000

            result
                .onSuccess { made ->
                    Log.i(TAG, "Text again of $sessionId: ${madeText(made)} in $seconds s")
                    // Only the first problem found is reported.
                    if (made.notes == MakeTextAgainUseCase.Notes.Failed) {
                        reportError(DetailsError.RewriteFailed)
                    } else if (made.todos == ExtractSessionTodosUseCase.Outcome.Failed) {
                        reportError(DetailsError.FindFailed)
                    } else if (made.notes == MakeTextAgainUseCase.Notes.TooLittle) {
                        reportError(DetailsError.TooShort)
                    }
                    // New to-dos are counted against the list from before the pass.
                    if (made.todos is ExtractSessionTodosUseCase.Outcome.Found) {
                        val todosAfter = todoRepository.observeForSession(sessionId).first()
                        val found = TodosFound.between(previousTodos, todosAfter)
                        // trySend never suspends, so if the buffered channel is full this notice
                        // is dropped.
                        _notices.trySend(DetailsNotice.Found(found))
                    }
                }
                .onFailure {
                    Log.e(TAG, "Text again of $sessionId failed", it)
                    reportError(DetailsError.RewriteFailed)
                }
        } finally {
            // Runs on every exit, including the early returns and cancellation, so the progress
            // state is cleared and each startProcessing call is paired with stopProcessing for the
            // same holder.
            _uiState.update { it.copy(rewrite = null, todoSearch = null) }
            llmProcessingServiceController.stopProcessing(ProcessingHolders.rewrite(sessionId))
            rewriteJob = null
            todoSearchJob = null
        }
    }

    companion object {
        private const val TAG = "SessionDetailsVM"
    }
}
