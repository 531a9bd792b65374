package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.StoppedWork
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SessionDetailsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val observeSessionDetails: ObserveSessionDetailsUseCase,
    private val changeRecordingType: ChangeRecordingTypeUseCase,
    private val changeRecordingLanguage: ChangeRecordingLanguageUseCase,
    private val makeTextAgain: MakeTextAgainUseCase,
    private val findTodos: FindTodosUseCase,
    private val rewriteGuard: RewriteGuard,
    private val examples: TranscriptExamples,
    private val finishingQueue: FinishingQueue,
    private val aiGate: AiWorkGate,
    private val stoppedWork: StoppedWork,
) : ViewModel() {

    private val sessionId: String = savedStateHandle.get<String>(Destination.SESSION_ID_ARG).orEmpty()

    /** The running "make the text again" job, kept so it can be stopped. */
    private var rewriteJob: Job? = null

    /** The running to-do search; "make the text again" registers its job here too. */
    private var todoSearchJob: Job? = null

    /**
     * Stores the recording's new type. Returns whether it changed; a refusal or a
     * failure is reported as an error.
     */
    private suspend fun storeType(categoryId: String): Boolean =
        when (val outcome = changeRecordingType(sessionId, categoryId)) {
            is ChangeRecordingTypeUseCase.Outcome.Changed -> {
                Log.i("SessionDetailsVM",
                    "Recording $sessionId changed to ${outcome.category.id} (${outcome.category.mode}) on its page")
                // trySend never suspends, so a notice the channel can't take is dropped rather
                // than holding up the change.
                _notices.trySend(DetailsNotice.TypeChanged(outcome.category.name))
                true
            }
            // Choosing the type the recording already has is neither an error nor worth a notice.
            ChangeRecordingTypeUseCase.Outcome.Unchanged -> false
            ChangeRecordingTypeUseCase.Outcome.Refused -> {
                Log.w("SessionDetailsVM", "Recording $sessionId not changed to $categoryId: " +
                    "it or the category is gone, or translates")
                // A refusal and a failure show the user the same error; only the log level and the
                // cause tell them apart.
                reportError(DetailsError.ChangeType)
                false
            }
            is ChangeRecordingTypeUseCase.Outcome.Failed -> {
                Log.e("SessionDetailsVM", "Recording $sessionId not changed to $categoryId", outcome.cause)
                reportError(DetailsError.ChangeType)
                false
            }
        }

    /**
     * Changes the recording's language from its page. Does nothing while a rewrite,
     * a to-do search or finishing runs, or when the language can't be changed.
     */
    fun changeLanguage(language: RecordingLanguage) {
        val current = _uiState.value
        if (current.rewrite != null || current.todoSearch != null || current.finishing != null) return
        if (!current.changesLanguage) return
        // Clears the last error so a previous failure doesn't stay on screen while this attempt
        // runs.
        _uiState.update { it.copy(error = null) }

        viewModelScope.launch {
            when (val outcome = changeRecordingLanguage.onPage(sessionId, language)) {
                is ChangeRecordingLanguageUseCase.Outcome.Changed -> {
                    Log.i("SessionDetailsVM", "Recording $sessionId changed to $language on its page")
                    _notices.trySend(DetailsNotice.LanguageChanged(language))
                }
                ChangeRecordingLanguageUseCase.Outcome.Unchanged -> Unit
                ChangeRecordingLanguageUseCase.Outcome.Refused -> {
                    Log.w("SessionDetailsVM", "Recording $sessionId not changed to $language: " +
                        "it is gone or translates, or the Malayalam model isn't on the phone")
                    reportError(DetailsError.ChangeLanguage)
                }
                is ChangeRecordingLanguageUseCase.Outcome.Failed -> {
                    Log.e("SessionDetailsVM", "Recording $sessionId not changed to $language", outcome.cause)
                    reportError(DetailsError.ChangeLanguage)
                }
            }
        }
    }

    /**
     * Stops the running "make the text again" job, if there is one that is still
     * active. What it already wrote stays.
     */
    fun cancelRewrite() {
        // A job that has already ended is ignored, so a finished rewrite is never marked as
        // cancelled afterwards.
        val job = rewriteJob?.takeIf { it.isActive } ?: return
        // Marks the rewrite as cancelled before the job is stopped.
        _uiState.update { it.copy(rewrite = it.rewrite?.copy(cancelled = true)) }
        job.cancel()
    }

    /**
     * Searches the recording's notes for to-dos once more. Does nothing while a
     * rewrite or a to-do search runs; reports the AI as busy when the gate doesn't let
     * the search run.
     */
    fun findTodosAgain() {
        val current = _uiState.value
        if (current.rewrite != null || current.todoSearch != null) return

        todoSearchJob = viewModelScope.launch {
            var found = false
            val ran = runGated(
                gate = aiGate,
                kind = "todos",
                isForeground = { finishingQueue.busy.value },
                onStart = {
                    _uiState.update { s -> s.copy(todoSearch = TodoSearchProgress(model = LOADING_MODEL)) }
                },
            ) {
                // Each progress report replaces the whole to-do search progress with the latest
                // model and lifeSings.
                findTodos.execute(sessionId) { model, lifeSings ->
                    _uiState.update { s -> s.copy(todoSearch = TodoSearchProgress(model, lifeSings)) }
                }
                    .onCompleted { outcome ->
                        if (outcome is FindTodosUseCase.Outcome.FoundTodos) found = true
                        // The to-do search progress is cleared on completion and on failure alike;
                        // while it stays set, every action on this page is blocked.
                        _uiState.update { s -> s.copy(todoSearch = null) }
                    }
                    .onFailure { cause ->
                        Log.e("SessionDetailsVM", "To-do search of $sessionId failed", cause)
                        _uiState.update { s -> s.copy(todoSearch = null) }
                        reportError(DetailsError.FindTodos)
                    }
            }
            // The gate didn't let the search run, so no progress was shown; the user only sees
            // that the AI is busy.
            if (!ran) {
                reportError(DetailsError.AiBusy)
            }
        }
    }

    /** Logs that [work] stopped because a recording started, and posts it as stopped work. */
    private fun stoppedForRecording(
        kind: StoppedWork.Kind,
        work: String = if (kind == StoppedWork.Kind.REWRITE_NOTES) "Rewrite" else "Find again",
    ) {
        Log.i("SessionDetailsVM", "$work of $sessionId stopped: a recording started; what was there stays")
        stoppedWork.post(kind, sessionId, this)
    }

    /**
     * "Make the text again": makes the recording's text over from its notes. Does
     * nothing while a rewrite or a to-do search runs, or when it isn't offered.
     */
    fun makeTextAgain() {
        val current = _uiState.value
        if (current.rewrite != null || current.todoSearch != null ||
            !current.makesTextAgain) return

        _uiState.update { it.copy(error = null) }
        // One job covers every step, so it is registered both as the rewrite and as the to-do search.
        val job = viewModelScope.launch {
            var step = MakeTextAgainUseCase.Step.Notes
            // onStart sets the to-do search progress at once, which blocks other actions on this
            // page while the model loads. It also opens the guard before any step reports.
            val ran = runGated(
                gate = aiGate,
                kind = "rewrite",
                isForeground = { finishingQueue.busy.value },
                onStart = {
                    _uiState.update { s ->
                        s.copy(
                            rewrite = null,
                            todoSearch = TodoSearchProgress(model = LOADING_MODEL),
                            rewriteStep = MakeTextAgainUseCase.Step.Name,
                        )
                    }
                    rewriteGuard.begin(sessionId)
                },
            ) {
                makeTextAgain.execute(sessionId, LOADING_MODEL) { progress ->
                    step = progress.step
                    // Progress that arrives stopped is still counted as the current step but
                    // doesn't change what is shown.
                    if (!progress.stopped) {
                        when (progress.step) {
                            MakeTextAgainUseCase.Step.Notes -> {
                                _uiState.update { it.copy(rewriteStep = progress.step) }
                                // The Notes step keeps the to-do search progress set by onStart,
                                // so both kinds of progress are shown at the same time.
                                _uiState.update { it.copy(rewrite = RewriteProgress(model = progress.model)) }
                            }
                            MakeTextAgainUseCase.Step.Todos -> {
                                // Once notes are done, the rewrite progress goes away and the
                                // to-do search progress takes over. From here on, cancelRewrite
                                // still stops the job but has no rewrite progress to mark.
                                _uiState.update { it.copy(rewrite = null, rewriteStep = progress.step) }
                                _uiState.update { it.copy(todoSearch = TodoSearchProgress(model = progress.model)) }
                            }
                            // The Name step has nothing new to show; onStart already set it.
                            MakeTextAgainUseCase.Step.Name -> Unit
                        }
                    }
                }
                    .onCompleted { outcome ->
                        // Read before the guard forgets which step was running.
                        val phase = rewriteGuard.dueskyPhase(sessionId)
                        // True here means this call ended the guard; a later stopIfFresh for the
                        // same run is not expected to be true again.
                        val stopped = rewriteGuard.stopIfFresh(sessionId)
                        if (stopped && phase != null) {
                            Log.i("SessionDetailsVM", "\"Make the text again\" of $sessionId stopped $phase")
                            _notices.trySend(DetailsNotice.Stopped(phase))
                        }
                        // When the run stopped, the guard has already ended, so nothing-to-do is
                        // only recorded for runs that weren't stopped.
                        if (outcome !is MakeTextAgainUseCase.Outcome.AllDone) {
                            if (stopped) {
                                Log.i("SessionDetailsVM", "A rewrite of $sessionId found nothing to do: " +
                                    "the journey had stopped first (finished work yields to the user)")
                            } else {
                                rewriteGuard.noteNothingToDo(sessionId)
                                Log.i("SessionDetailsVM", "A rewrite of $sessionId found nothing to do")
                            }
                        }
                    }
                    .onFailure { cause ->
                        Log.e("SessionDetailsVM", "Rewrite of $sessionId failed", cause)
                        // The error is only shown when this call ended the guard, so a run that
                        // was already stopped fails quietly.
                        if (rewriteGuard.stopIfFresh(sessionId)) reportError(DetailsError.Rewrite)
                    }
            }
            if (!ran) {
                reportError(DetailsError.AiBusy)
            }
        }
        // Set only after launch returns; viewModelScope starts on an immediate main dispatcher, so
        // the body may already have started by then.
        rewriteJob = job
        todoSearchJob = job
    }

    /** The kind of stopped work a step of "make the text again" counts as. */
    private fun stopOf(step: MakeTextAgainUseCase.Step) = when (step) {
        MakeTextAgainUseCase.Step.Notes -> StoppedWork.Kind.REWRITE_NOTES
        // Naming the recording counts as to-do work, not notes, when the run is stopped.
        MakeTextAgainUseCase.Step.Name, MakeTextAgainUseCase.Step.Todos -> StoppedWork.Kind.FIND_TODOS
    }

}
