package com.lansavio.presentation.sessions

import android.util.Log
import com.lansavio.domain.model.RecordingCategory
import kotlinx.coroutines.flow.FlowCollector

// A failure loading the categories is logged and falls back to no categories.
private suspend fun FlowCollector<List<RecordingCategory>>.emitEmptyCategories(e: Throwable) {
    Log.e("SessionsViewModel", "Failed to load categories", e)
    // Downstream collectors receive an empty list rather than the exception.
    emit(emptyList())
}
