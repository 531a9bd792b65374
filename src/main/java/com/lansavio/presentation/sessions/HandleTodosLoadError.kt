/*
 * Logs a to-do load failure under the SessionsViewModel tag and emits an empty list in its place.
 */
package com.lansavio.presentation.sessions

import android.util.Log
import com.lansavio.domain.model.Todo
import kotlinx.coroutines.flow.FlowCollector

suspend fun handleTodosLoadError(
    collector: FlowCollector<List<Todo>>,
    e: Throwable,
) {
    Log.e("SessionsViewModel", "Failed to load to-dos", e)
    collector.emit(emptyList())
}
