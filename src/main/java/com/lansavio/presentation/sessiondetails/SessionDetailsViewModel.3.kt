package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.usecase.transcription.UpdateSegmentTextUseCase
import com.lansavio.presentation.ai.AiWorkGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the session details screen state: segment and insight editing, errors, and the gated notes
 * rewrite.
 */
class SessionDetailsViewModel(
    private val updateSegmentTextUseCase: UpdateSegmentTextUseCase,
    private val finishingQueue: FinishingQueue,
    private val aiGate: AiWorkGate,
) : ViewModel() {

    /**
     * Every change goes through update with copy, which retries on contention, so coroutines
     * changing different fields don't lose each other's writes.
     */
    private val _uiState = MutableStateFlow(SessionDetailsUiState())

    private var rewriteJob: Job? = null

    fun saveSegmentText(segmentId: String, newText: String) {
        viewModelScope.launch {
            // A failure is logged and surfaced as DetailsError.Segment; the exception itself stays
            // out of the UI state.
            updateSegmentTextUseCase(segmentId, newText).onFailure { e ->
                Log.e("SessionDetailsVM", "Failed to update segment $segmentId: ${e.message}")
                _uiState.update { it.copy(error = DetailsError.Segment) }
            }
            // The segment editor closes whether or not the save succeeded.
            _uiState.update { it.copy(editingSegment = null) }
        }
    }

    fun showEditInsightDialog(insight: LlmInsight) {
        // Opening the editor is ignored while notes can't be edited.
        _uiState.update { if (it.canEditNotes) it.copy(editingInsight = insight) else it }
    }

    fun hideEditInsightDialog() {
        _uiState.update { it.copy(editingInsight = null) }
    }

    fun saveInsight(insightId: String, newTitle: String, patchedContent: String, tasksText: String) {
        viewModelScope.launch {
            updateInsight(insightId, newTitle, patchedContent, tasksText)
        }
    }

    fun reportError(error: DetailsError) {
        _uiState.update { it.copy(error = error) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun showRewriteConfirm() {
        _uiState.update { it.copy(isRewriteConfirmVisible = true) }
    }

    fun hideRewriteConfirm() {
        _uiState.update { it.copy(isRewriteConfirmVisible = false) }
    }

    fun rewriteNotes() {
        val state = _uiState.value
        // Only one rewrite or to-do search may run at a time.
        if (state.rewrite != null || state.todoSearch != null) return
        // Clears any earlier error and closes the confirm dialog before the gated work starts, so
        // a stale message isn't shown during the rewrite.
        _uiState.update { it.copy(error = null, isRewriteConfirmVisible = false) }
        // The launch lives in viewModelScope, so the rewrite is cancelled when the ViewModel is
        // cleared.
        rewriteJob = viewModelScope.launch {
            var replaced = false
            val ran = runGated(
                aiGate,
                "rewrite",
                { finishingQueue.busy.value },
                { waiting -> onRewriteWaiting(waiting) },
                { performRewrite { replaced = true } },
            )
            // The gate refused the work because other AI work holds it.
            if (!ran) reportError(DetailsError.AiBusy)
        }
    }
}
