/*
 * Copies a session's name and category id into the UI state on each non-null emission.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.model.TranscriptionSession

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SessionCollector(private val viewModel: MainViewModel) : FlowCollector<TranscriptionSession?> {
    override suspend fun emit(value: TranscriptionSession?) {
        // A null session leaves the name and category already shown unchanged.
        if (value == null) return
        val session = value
        viewModel._uiState.update { it.copy(sessionName = session.name, sessionCategoryId = session.categoryId) }
    }
}
