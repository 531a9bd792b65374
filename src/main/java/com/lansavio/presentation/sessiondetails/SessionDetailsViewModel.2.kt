package com.lansavio.presentation.sessiondetails

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.usecase.transcription.DeleteSessionUseCase
import com.lansavio.domain.usecase.transcription.RenameSessionUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class SessionDetailsViewModel(
    private val getSessionByIdUseCase: GetSessionByIdUseCase,
    private val getTranscriptionSegmentsUseCase: GetTranscriptionSegmentsUseCase,
    private val retranscribeSegmentUseCase: RetranscribeSegmentUseCase,
    private val deleteSessionUseCase: DeleteSessionUseCase,
    private val renameSessionUseCase: RenameSessionUseCase,
    private val refreshNotesAiUseCase: RefreshNotesAiUseCase,
    private val settingsRepository: SettingsRepository,
    private val modelManager: ModelManager,
    private val transcriptionQueue: TranscriptionQueue,
    private val jobDao: JobDao,
    private val finishingQueue: FinishingQueue,
    private val context: Context,
    private val sessionId: String,
) : ViewModel() {

    private val refreshTrigger = MutableStateFlow(0L)

    private val _uiState = MutableStateFlow(SessionDetailsUiState())
    fun refreshNotesAi() {
        viewModelScope.launch {
            // Takes one snapshot of the settings. Later changes are not picked up until this is
            // called again.
            val settings = settingsRepository.settings.first()
            val installed = withContext(Dispatchers.IO) {
                modelManager.isLlmInstalled(settings.selectedLlmModel)
            }
            // The installed check comes first, so NoModel wins even when llmEnabled is false.
            val ai = when {
                !installed -> NotesAi.NoModel
                !settings.llmEnabled -> NotesAi.TurnedOff
                else -> NotesAi.Ready
            }
            _uiState.update { it.copy(notesAi = ai) }
        }
    }

    fun lookForMalayalam() {
        viewModelScope.launch {
            // True when any installed ASR variant uses the TranscribeRs backend. The listing runs
            // on Dispatchers.IO.
            val onPhone = withContext(Dispatchers.IO) {
                modelManager
                    .listInstalledAsrVariants()
                    .any { it.backend is AsrBackend.TranscribeRs }
            }
            _uiState.update { it.copy(malayalamModelAvailable = onPhone) }
        }
    }

    fun skipBetterTranscript() {
        finishingQueue.skipBetterTranscript(sessionId)
    }

    fun showRenameDialog() {
        _uiState.update { it.copy(isRenameDialogOpen = true) }
    }

    fun hideRenameDialog() {
        _uiState.update { it.copy(isRenameDialogOpen = false) }
    }

    fun renameSession(newName: String) {
        viewModelScope.launch {
            renameSessionUseCase(sessionId, newName)
                .onFailure { e ->
                    Log.e("SessionDetailsVM", "Failed to rename session: ${e.message}")
                    _uiState.update { it.copy(error = DetailsError.Rename) }
                }
            // This runs after both success and failure, so the dialog always closes. A failed
            // rename is then shown only through the error.
            _uiState.update { it.copy(isRenameDialogOpen = false) }
        }
    }

    fun showDeleteConfirmation() {
        _uiState.update { it.copy(isDeleteConfirmationOpen = true) }
    }

    fun hideDeleteConfirmation() {
        _uiState.update { it.copy(isDeleteConfirmationOpen = false) }
    }

    fun deleteSession(onDeleted: () -> Unit) {
        // A second call while a delete is running returns here, so only one delete runs at a time.
        // isDeleting is set before launching, so the guard holds at once.
        if (_uiState.value.isDeleting) return
        _uiState.update { it.copy(isDeleteConfirmationOpen = false, isDeleting = true) }
        viewModelScope.launch {
            // On success isDeleting stays true and onDeleted runs. Only the failure branch clears
            // it, so the user can try again.
            deleteSessionUseCase(sessionId)
                .onSuccess { onDeleted() }
                .onFailure { e ->
                    Log.e("SessionDetailsVM", "Failed to delete session: ${e.message}")
                    _uiState.update {
                        it.copy(
                            error = DetailsError.Delete,
                            isDeleteConfirmationOpen = false,
                            isDeleting = false,
                        )
                    }
                }
        }
    }

    fun showEditSegmentDialog(segment: TranscriptionSegment) {
        _uiState.update {
            // Editing is only offered when the transcript can be edited.
            if (!it.canEditTranscript) it else it.copy(editingSegment = segment)
        }
    }

    fun hideEditSegmentDialog() {
        _uiState.update { it.copy(editingSegment = null) }
    }

}
