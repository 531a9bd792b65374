/*
 * Logs a failure to load suggested to-dos, then emits an empty list so collectors see no
 * suggestions instead of an error.
 */
package com.lansavio.presentation.sessions

import android.util.Log
import com.lansavio.domain.model.Todo
import kotlinx.coroutines.flow.FlowCollector

suspend fun handleSuggestedTodosError(
    collector: FlowCollector<List<Todo>>,
    e: Throwable,
) {
    Log.e("SessionsViewModel", "Failed to load suggested to-dos", e)
    collector.emit(emptyList())
}
