package com.lansavio.presentation.sessions

import android.util.Log
import java.util.concurrent.CancellationException

private suspend fun runTodoChange(model: SessionsViewModel, change: suspend () -> Unit) {
    try {
        change()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the Exception branch would
        // otherwise swallow it.
        throw e
    } catch (e: Exception) {
        // A failed write is surfaced as an error instead of being thrown.
        Log.e("SessionsViewModel", "Failed to change a to-do", e)
        model.error.value = SessionsError.Todo
    }
}
