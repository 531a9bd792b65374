/*
 * Turns a session's stored place into a display label and pairs it with the last error from a user
 * action. The uiState flow reads the session, keeps only its place, drops repeats and describes
 * each new place, cancelling an unfinished description when the place changes. The label is
 * combined with the error flow, so either one changing yields a new state. removePlace never sets
 * the label itself; a removal shows only through what getSession later emits.
 */
package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.place.DescribeRecordingPlaceUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the recording place section of the session detail screen.
 *
 * It reads the place the recording carries and asks [DescribeRecordingPlaceUseCase]
 * for how to show it.
 */
@HiltViewModel
class RecordingPlaceViewModel @Inject constructor(
    private val transcriptionRepository: TranscriptionRepository,
    private val describePlace: DescribeRecordingPlaceUseCase,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Construction throws IllegalStateException when the saved state lacks the sessionId key.
     */
    private val sessionId: String =
        savedStateHandle.get<String>("sessionId")
            ?: error("Session ID is required")

    /**
     * Written by all three actions; null means no error is shown.
     */
    private val error = MutableStateFlow<PlaceError?>(null)

    val uiState: StateFlow<RecordingPlaceUiState> = transcriptionRepository
        .getSession(sessionId)
        .map { it?.place }
        .distinctUntilChanged()
        .mapLatest { place -> place?.let { describePlace(it) } }
        .catch { e ->
            Log.e(TAG, "Failed to read the place of the recording", e)
            // After this emission the upstream has ended, so the label stays null for good while
            // error changes still reach the state through combine.
            emit(null)
        }
        .combine(error) { label, currentError -> RecordingPlaceUiState(label, currentError) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            initialValue = RecordingPlaceUiState()
        )

    /**
     * Removes the place from the recording.
     */
    fun removePlace() {
        viewModelScope.launch {
            // A success also clears an earlier error, such as NoMapsApp.
            transcriptionRepository.setPlace(sessionId, null)
                .onSuccess { error.value = null }
                .onFailure { e ->
                    Log.e(TAG, "Failed to remove the place of the recording", e)
                    error.value = PlaceError.RemoveFailed
                }
        }
    }

    /**
     * Reports that no maps app is available to open the place.
     */
    fun reportNoMapsApp() {
        error.value = PlaceError.NoMapsApp
    }

    /**
     * Clears the action error.
     */
    fun clearError() {
        error.value = null
    }

    private companion object {
        const val TAG = "RecordingPlaceVM"
        /**
         * Keeps the upstream alive for five seconds after the last subscriber leaves.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
