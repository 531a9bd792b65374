/*
 * Waits for an earlier job, then asks the change-recording-type use case to move the session to a
 * category. Depending on which of four outcomes comes back, it updates the mode, UI state, log and
 * user notices. Refused and Failed both send the same SwitchFailed notice, and only Failed logs a
 * cause.
 */
package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/**
 * Switches the current recording to the category [categoryId] once [other]
 * has finished, and reports the outcome.
 */
internal suspend fun MainViewModel.recordAs(other: Job?, categoryId: String, atMs: Long) {
    // Joining first makes this switch run after [other] has finished; a null job means no wait.
    other?.join()
    when (val outcome = changeRecordingType(sessionId, categoryId)) {
        is ChangeRecordingTypeUseCase.Outcome.Changed -> {
            val category = outcome.category
            // Updated together with the UI state below, so both hold the new category's mode.
            currentRecordingMode = category.mode
            _uiState.update { it.copy(sessionMode = category.mode, sessionCategoryId = category.id) }
            Log.i("MainViewModel", MainViewModel.switchLine(sessionId, category, atMs))
            _notices.trySend(RecorderNotice.RecordingAs(category.name))
        }
        ChangeRecordingTypeUseCase.Outcome.Unchanged -> Unit
        ChangeRecordingTypeUseCase.Outcome.Refused -> {
            Log.w(
                "MainViewModel",
                "Recording $sessionId not switched to $categoryId: it or the category is gone, or translates",
            )
            _notices.trySend(RecorderNotice.SwitchFailed)
        }
        is ChangeRecordingTypeUseCase.Outcome.Failed -> {
            Log.e("MainViewModel", "Recording $sessionId not switched to $categoryId", outcome.cause)
            _notices.trySend(RecorderNotice.SwitchFailed)
        }
    }
}
