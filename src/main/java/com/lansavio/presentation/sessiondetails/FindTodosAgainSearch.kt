/*
 * Reruns the to-do search for this session, bracketing it with processing start and stop for the
 * session's to-dos holder, then logs and reports the result. The flag is set once something is
 * stored, and the finally block clears search state and the job reference even on cancellation.
 */
package com.lansavio.presentation.sessiondetails

import android.os.SystemClock
import android.util.Log
import com.lansavio.domain.finish.ProcessingHolders
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun SessionDetailsViewModel.findTodosAgainSearch(stored: Ref.BooleanRef) {
    _uiState.update { it.copy(error = null, todoSearch = TodoSearch()) }
    try {
        llmProcessingServiceController.startProcessing(ProcessingHolders.todos(sessionId))
        val started = SystemClock.elapsedRealtime()
        val found = searchTodos { stored.element = true }
        // Whole seconds, truncated by integer division: 2999 ms gives 2.
        val seconds = (SystemClock.elapsedRealtime() - started) / 1000
        if (found != null) {
            Log.i(
                "SessionDetailsVM",
                "Find again: ${found.todos} to-dos, ${found.ideas} ideas in $seconds s",
            )
            _notices.trySend(DetailsNotice.Found(found))
        } else {
            Log.w("SessionDetailsVM", "Find again: nothing stored after $seconds s")
        }
    } finally {
        _uiState.update { it.copy(todoSearch = null) }
        llmProcessingServiceController.stopProcessing(ProcessingHolders.todos(sessionId))
        todoSearchJob = null
    }
}
