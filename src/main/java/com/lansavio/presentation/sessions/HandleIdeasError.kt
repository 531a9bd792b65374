/*
 * Logs an ideas load failure and emits an empty list, so the flow continues instead of failing.
 */
package com.lansavio.presentation.sessions

import android.util.Log
import com.lansavio.domain.model.Todo
import kotlinx.coroutines.flow.FlowCollector

suspend fun handleIdeasError(
    collector: FlowCollector<List<Todo>>,
    e: Throwable,
) {
    Log.e("SessionsViewModel", "Failed to load ideas", e)
    collector.emit(emptyList())
}
