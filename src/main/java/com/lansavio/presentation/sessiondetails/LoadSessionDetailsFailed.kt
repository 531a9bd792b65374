/*
 * Logs a session load failure and marks the UI state with the Load error.
 */
package com.lansavio.presentation.sessiondetails

import android.util.Log
import kotlinx.coroutines.flow.update

internal suspend fun SessionDetailsViewModel.loadSessionDetailsFailed(e: Throwable) {
        Log.e("SessionDetailsVM", "Failed to load session", e)
        _uiState.update { it.copy(error = DetailsError.Load) }
    }
