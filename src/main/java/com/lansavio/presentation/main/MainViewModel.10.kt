package com.lansavio.presentation.main

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SttRepository
import com.lansavio.domain.usecase.stt.StopSttStreamingUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@HiltViewModel
class MainViewModel @Inject constructor(
    private val stopSttStreamingUseCase: StopSttStreamingUseCase,
    private val sttRepository: SttRepository,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val activeRecorder: ActiveRecorder
) : ViewModel() {

    private var accumulatedDurationMs = 0L
    private var activeCapture: SharedFlow<CaptureEvent>? = null
    private var insightsJob: Job? = null
    private var lifeLogNotesJob: Job? = null
    private var recordingServiceRunning = false
    private var settingsWatcherJob: Job? = null
    private var stretchStartedAtMs = 0L
    private var switchJob: Job? = null
    private var timerJob: Job? = null
    private var transcriptionJob: Job? = null
    private val _uiState = MutableStateFlow(MainUiState())
    private val _notices = Channel<RecorderNotice>(Channel.BUFFERED)
    private val recordingLanguage = MutableStateFlow(_uiState.value.language)
    private val switchScope = CoroutineScope(SupervisedDispatcher.default + SupervisedDispatcher.handler)
    private lateinit var liveModel: LiveModel
    // The id of the recording in progress, tags its log lines.
    private var sessionId: String? = null

    fun retry() {
        when (_uiState.value.error) {
            RecorderError.SpeechModelFailed -> initializeAgain(true)
            RecorderError.ServiceRefused, RecorderError.TranscriptionFailed -> {
                // The error is cleared before streaming restarts, so a new failure can set it
                // again.
                _uiState.update { it.copy(error = null) }
                startStreaming()
            }
            else -> Unit
        }
    }

    /** Switches the AI on in the settings, unless it already is. */
    fun turnOnAi() {
        viewModelScope.launch {
            val settings = settingsRepository.getSettings().first()
            if (!settings.llmEnabled) {
                settingsRepository.updateSettings(settings.copy(llmEnabled = true))
            }
        }
    }

    fun recordAs(categoryId: String) {
        val state = _uiState.value
        if (!state.canChangeType || state.splitting) return
        // The position is taken now, when the switch is asked for, not when the launched job gets
        // to run.
        val atMs = recordingPositionMs()
        // The pending switch is handed to the new one, and switchJob is replaced at once so the
        // next request sees this one.
        val previous = switchJob
        switchJob = switchScope.launch { recordAsBody(previous, categoryId, atMs) }
    }

    fun recordIn(language: RecordingLanguage) {
        val state = _uiState.value
        if (!state.canChangeLanguage || state.splitting) return
        // Asking for the language already in use does nothing.
        if (language == state.language) return
        // Only languages on offer.
        if (language !in state.languageChoices) return
        // The position is taken now, when the switch is asked for, not when the launched job gets
        // to run.
        val atMs = recordingPositionMs()
        val previous = switchJob
        switchJob = switchScope.launch { recordInBody(previous, language, atMs) }
    }

    /**
     * Goes back to [instead] when the speech model of [wanted] didn't load, as long as [wanted]
     * is still the recording's language.
     */
    private fun takeBackLanguage(wanted: RecordingLanguage, instead: RecordingLanguage) {
        // A null language or a language changed since the request means nothing is taken back.
        val active = recordingLanguage.value ?: return
        if (active != wanted) return
        Log.w("MainViewModel", "Recording $sessionId: the speech model of $wanted didn't load, it goes on in $instead")
        recordingLanguage.value = instead
        _uiState.update { it.copy(language = instead) }
        _notices.trySend(RecorderNotice.LanguageRefused(wanted, instead))
        val previous = switchJob
        // Waits for any earlier switch, then for the model change to finish, before the story is
        // saved and reset.
        switchJob = switchScope.launch {
            previous?.join()
            liveModel.relaxBackdrop(wanted, instead).join()
            saveAndResetStory()
        }
    }

    /**
     * Makes [language] the remembered home language - best-effort, a lost write must not derail
     * anything.
     */
    private suspend fun storeHomeLanguage(language: RecordingLanguage) {
        try {
            settingsRepository.setHomeLanguage(language)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "Failed to store the home language", e)
        }
    }

    /**
     * The finished stretches plus the running one. For example, 60000 ms accumulated and a stretch
     * started at 1000000 with the clock now at 1005000 gives 65000 ms.
     */
    private fun recordingPositionMs(): Long =
        accumulatedDurationMs + if (_uiState.value.isRecording) SystemClock.elapsedRealtime() - stretchStartedAtMs else 0L

    /**
     * viewModelScope is already cancelled by the time onCleared runs, so the remaining suspend
     * work below runs under runBlocking.
     */
    override fun onCleared() {
        super.onCleared()
        // Read before streaming is stopped below, so it holds the capture state the recording was
        // cut off in; it stays null when no capture was active.
        val cutOffIn: CaptureState? = if (activeCapture != null) sttRepository.captureState.value else null
        if (_uiState.value.isRecording || recordingServiceRunning) {
            Log.i("MainViewModel", "ViewModel cleared while recording - stopping AudioRecord")
            runBlocking {
                try {
                    stopSttStreamingUseCase()
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Error stopping STT in onCleared", e)
                }
                saveDuration(_uiState.value.recordingDurationMillis)
            }
        }
        // A newer recorder may already use the models; only the last one frees them.
        val mayRelease = activeRecorder.mayRelease(this)
        runBlocking { finishOnCleared(mayRelease, cutOffIn) }
        stopRecordingService()
        if (mayRelease) {
            releaseLlmOnClose()
        } else {
            Log.i("MainViewModel", "A newer recorder uses the models, leaving them loaded")
        }
        transcriptionJob?.cancel()
        insightsJob?.cancel()
        lifeLogNotesJob?.cancel()
        settingsWatcherJob?.cancel()
        timerJob?.cancel()
        activeRecorder.leave(this)
    }

    /** Closes the live model; whoever still works with it frees it later. */
    private fun releaseLlmOnClose() {
        when (val closing = liveModel.close()) {
            LiveModel.Closing.Now -> Unit
            LiveModel.Closing.ByOwnWork ->
                Log.i("MainViewModel", "The recorder's own AI work frees the LLM as it ends")
            is LiveModel.Closing.LeftTo ->
                Log.i("MainViewModel", "AI busy (${closing.holder}), its holder frees the model")
        }
    }

    private suspend fun freeLiveModel() {
        try {
            llmRepository.cleanup()
            Log.i("MainViewModel", "LLM resources released on session end")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error releasing LLM resources as the recorder closed", e)
        }
    }

    companion object {
        internal fun switchLine(sessionId: String, category: RecordingCategory, atMs: Long): String =
            "Recording $sessionId switched to ${category.id} (${category.mode}) at $atMs ms"

        internal fun languageLine(sessionId: String, language: RecordingLanguage, atMs: Long): String {
            val id = language.liveModel.id
            return "Recording $sessionId switched to $language ($id) at $atMs ms"
        }
    }
}
