package com.lansavio.presentation.licenses

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the licenses screen. It holds the currently-expanded entries so each row toggles
 * open/closed on tap.
 */
class LicensesViewModel @Inject constructor() : ViewModel() {
    private val _uiState = MutableStateFlow(LicensesUiState())
    val uiState: StateFlow<LicensesUiState> = _uiState.asStateFlow()

    fun toggleExpanded(entryId: String) {
        // update() reruns the lambda if the state changed concurrently, so each toggle applies to
        // the latest set and toggling twice restores the original.
        _uiState.update { current ->
            val expanded = current.expandedIds
            current.copy(
                expandedIds = if (entryId in expanded) expanded - entryId else expanded + entryId,
            )
        }
    }
}
