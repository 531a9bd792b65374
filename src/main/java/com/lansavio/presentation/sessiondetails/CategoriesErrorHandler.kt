/*
 * Handles a category stream failure by writing one error log.
 */
package com.lansavio.presentation.sessiondetails

import android.util.Log
import com.lansavio.domain.model.RecordingCategory
import kotlinx.coroutines.flow.FlowCollector

/** A failed category read is only logged. */
class CategoriesErrorHandler {
    /**
     * The collector goes unused, so the categories list keeps its last value.
     */
    suspend operator fun invoke(collector: FlowCollector<List<RecordingCategory>>, e: Throwable) {
        Log.e("SessionDetailsVM", "Failed to load the categories", e)
    }
}
