package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.RecordingCategory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Keeps the categories list in step with the stored categories. */
class CategoriesCollector(private val viewModel: SessionDetailsViewModel) : FlowCollector<List<RecordingCategory>> {
    override suspend fun emit(categories: List<RecordingCategory>) {
        viewModel._uiState.update { it.copy(categories = categories) }
    }
}
