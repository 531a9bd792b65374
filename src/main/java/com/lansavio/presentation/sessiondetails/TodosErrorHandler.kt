/*
 * Recovers from a to-do stream failure by logging it first.
 */
package com.lansavio.presentation.sessiondetails

import android.util.Log
import com.lansavio.domain.model.Todo
import kotlinx.coroutines.flow.FlowCollector

/** A failed to-do read shows an empty list. */
class TodosErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<Todo>>, e: Throwable) {
        Log.e("SessionDetailsVM", "Failed to load the to-dos of the recording", e)
        // Downstream receives an empty list in place of the exception.
        collector.emit(emptyList())
    }
}
