package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.finish.ProcessingHolders
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.monitor.DeviceMemory
import com.lansavio.domain.repository.AudioUsage
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.stt.ModelReadiness
import com.lansavio.domain.usecase.stt.SpeechModelChoice
import com.lansavio.domain.usecase.stt.TranscribeAgainOutcome
import com.lansavio.domain.usecase.stt.TranscribeAgainUseCase
import com.lansavio.domain.usecase.stt.TranscribeOption
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import com.lansavio.presentation.main.StoppedWork
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one recording's page: playback of its audio, keeping and deleting the audio, and
 * transcribing it again with a chosen speech model.
 */
@HiltViewModel
class RecordingAudioViewModel @Inject constructor(
    private val audioRepository: RecordingAudioRepository,
    internal val transcribeAgainUseCase: TranscribeAgainUseCase,
    private val transcriptionRepository: TranscriptionRepository,
    private val speechModels: SpeechModelRepository,
    private val llmRepository: LlmRepository,
    private val memory: DeviceMemory,
    internal val player: RecordingPlayer,
    private val processingService: LlmProcessingServiceController,
    private val aiGate: AiWorkGate,
    private val finishingQueue: FinishingQueue,
    private val audioUsage: AudioUsage,
    internal val activeRecorder: ActiveRecorder,
    private val stoppedWork: StoppedWork,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /** The recording this page shows; required. */
    internal val sessionId: String = checkNotNull(savedStateHandle["sessionId"]) {
        "Session ID is required"
    }

    internal val _uiState = MutableStateFlow(RecordingAudioUiState())
    val uiState: StateFlow<RecordingAudioUiState> = _uiState.asStateFlow()

    /** The player's state as far as it concerns this recording; anything else reads as not loaded. */
    val playback: StateFlow<RecordingPlayer.State> =
        player.state.map { if (it.sessionId == sessionId) it else NOT_LOADED }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            NOT_LOADED,
        )

    /**
     * Each notice goes to a single collector, and notices sent before anyone collects wait in the
     * buffer.
     */
    internal val _notices = Channel<AudioNotice>(Channel.BUFFERED)

    /** One-off notices for the screen, apart from the errors held in the UI state. */
    val notices: Flow<AudioNotice> = _notices.receiveAsFlow()

    /** The running transcribe-again work, if any. */
    private var transcribeJob: Job? = null

    /** Whether this page currently holds the audio usage for its playback. */
    private var playingInUse = false

    init {
        refresh()
        viewModelScope.launch {
            // A transcribe-again stop posted for this session shows as an error on this page.
            stoppedWork.stopsOn(sessionId, setOf(StoppedWork.Kind.TRANSCRIBE_AGAIN), this@RecordingAudioViewModel)
                .collect { _notices.trySend(AudioNotice.TranscribeStopped) }
        }
        /** Playback does not run on while another page records. */
        viewModelScope.launch {
            // Only this recording is paused, since playback maps any other session to NOT_LOADED.
            playback.collect { state ->
                if (state.playing && _uiState.value.recorderBusy) player.pause()
            }
        }
        /** The audio usage is held while this recording plays. */
        viewModelScope.launch {
            // playingInUse starts false, so a first value of not playing changes nothing.
            playback.map { it.playing }
                .distinctUntilChanged()
                .collect { markPlaying(it) }
        }
        /** AI work elsewhere, or finishing work in the queue, turns the transcribe button off. */
        viewModelScope.launch {
            // away is non-null while other AI work holds the gate. Either that or a busy finishing
            // queue turns the gate busy.
            combine(aiGate.holder, finishingQueue.busy) { away, finishing ->
                finishing || away != null
            }.collect { busy -> _uiState.update { it.copy(aiBusy = busy) } }
        }
        /** A recording on another page makes this one busy. */
        viewModelScope.launch {
            activeRecorder.current.collect { recording ->
                val away = recording != null && recording.sessionId != sessionId
                _uiState.update { it.copy(recorderBusy = away) }
                /** The recorder takes the microphone, and with it what is playing here. */
                if (away && playback.value.playing) player.stop(sessionId)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val audio = audioRepository.find(sessionId)
            /** One installed speech model is enough to offer transcribing. */
            val speechModel = SpeechModelId.entries.any { speechModels.isInstalled(it) }
            _uiState.update { it.copy(audio = audio, speechModel = speechModel) }
        }
    }

    /** Play button: pauses this recording when it plays, otherwise plays it. */
    fun togglePlay() {
        // Without audio there is nothing to play, so the tap does nothing.
        val audio = _uiState.value.audio ?: return
        val now = player.state.value
        // player.state is shared across sessions. When another recording plays, this starts this
        // one instead of pausing.
        if (now.sessionId == sessionId && now.playing) player.pause() else play(audio, null)
    }

    /** Plays the recording from the given position. */
    fun playFrom(positionMs: Long) {
        val audio = _uiState.value.audio ?: return
        play(audio, positionMs)
    }

    /** Moves playback of this recording to the given position. */
    fun seekTo(positionMs: Long) {
        val audio = _uiState.value.audio ?: return
        player.seekTo(audio, positionMs)
    }

    /** Stops this recording's playback. */
    fun stopPlayback() {
        player.stop(sessionId)
    }

    /** Clears any shown error and starts playback, unless a recording is busy. */
    private fun play(audio: RecordingAudio, fromMs: Long?) {
        // Returns silently while another page records, leaving any shown error in place.
        if (_uiState.value.recorderBusy) return
        _uiState.update { it.copy(error = null) }
        player.play(audio, fromMs)
    }

    /** Begins or ends the audio usage as playback starts or stops. */
    internal fun markPlaying(playing: Boolean) {
        /** Only a change is acted on. */
        if (playing == playingInUse) return
        playingInUse = playing
        if (playing) audioUsage.begin(sessionId) else audioUsage.end(sessionId)
    }

    /** Keeps or unkeeps the recording's audio, then reads it back to confirm. */
    fun setKept(kept: Boolean) {
        viewModelScope.launch {
            audioRepository.setKept(sessionId, kept)
            val audio = audioRepository.find(sessionId)
            _uiState.update { it.copy(audio = audio) }
            // When the audio is gone after the change, neither an error nor a notice is shown.
            if (audio != null) {
                /** The change did not hold. */
                if (audio.kept != kept) {
                    _uiState.update { it.copy(error = AudioError.Keep) }
                } else {
                    // trySend drops the notice if the channel buffer is full, rather than
                    // suspending.
                    _notices.trySend(if (kept) AudioNotice.Kept else AudioNotice.Unkept)
                }
            }
        }
    }

    /** Deletes the recording's audio; the transcript stays. */
    fun deleteAudio() {
        /** A running transcription reads the audio that would go. */
        if (transcribeJob?.isActive == true) return
        viewModelScope.launch {
            /** Playback stops before its audio goes. */
            player.stop(sessionId)
            // The audio is read back after the delete, so the state reflects the store rather than
            // the request.
            audioRepository.delete(sessionId)
            val audio = audioRepository.find(sessionId)
            _uiState.update { it.copy(audio = audio) }
            /** The audio is still there when the delete did not hold. */
            if (audio == null) {
                Log.i(TAG, "Audio of $sessionId deleted from its page")
                _notices.trySend(AudioNotice.Deleted)
            } else {
                _uiState.update { it.copy(error = AudioError.Delete) }
            }
        }
    }

    /** Opens the choice of speech models to transcribe the recording again with. */
    fun showTranscribeChoice() {
        viewModelScope.launch {
            val offered = transcribeOptions() ?: return@launch
            _uiState.update { it.copy(transcribeChoice = offered) }
        }
    }

    /** Closes the choice without starting anything. */
    fun hideTranscribeChoice() {
        _uiState.update { it.copy(transcribeChoice = null) }
    }

    /**
     * The speech models offered for this recording, built from its transcription, the installed
     * models and what the device holds.
     *
     * Null when the page has no audio or no transcription.
     */
    private suspend fun transcribeOptions(): List<TranscribeOption>? {
        val audio = _uiState.value.audio ?: return null
        val transcription = transcriptionRepository.getSession(sessionId).first() ?: return null
        val segments = transcriptionRepository.getSegmentsBySession(sessionId).first()
        // languageOf runs on the default dispatcher, away from the main thread.
        val (language, inLanguage) = withContext(Dispatchers.Default) {
            transcribeOptionsLanguage(segments, transcription)
        }
        return SpeechModelChoice.options(
            language,
            SpeechModelId.entries
                .filterTo(mutableSetOf()) { speechModels.isInstalled(it) },
            speechModels::sizeBytes,
            llmRepository.isModelInMemory(),
            memory.availableBytes(),
            audio.durationMs,
            SpeechModelId.ofTranscript(transcription.transcriptModel),
            transcription.mode,
            transcription.language,
            inLanguage,
        )
    }

    /**
     * Transcribes the recording again with [model], when no transcription is running and the
     * page allows it. A model that is not ready reopens the choice instead.
     *
     * [makesTextAgain] asks for the name, notes, to-dos and ideas to be made again; it applies
     * only where the chosen option supports it.
     */
    fun transcribeAgain(model: SpeechModelId, makesTextAgain: Boolean = false) {
        if (transcribeJob?.isActive == true) return
        if (!_uiState.value.canTranscribe) return
        // launch returns a job that is already active, so a second tap before the coroutine starts
        // is still turned away by the check above.
        transcribeJob = viewModelScope.launch {
            val options = transcribeOptions()
            val option = options?.firstOrNull { it.model == model }
            // When options is null (no audio or no transcription), the choice is set to null and
            // closes instead of reopening.
            if (option == null || option.readiness != ModelReadiness.Ready) {
                /** Not ready: show the choice again. */
                _uiState.update { it.copy(transcribeChoice = options) }
                return@launch
            }
            // Asking for text counts only when the chosen option supports it.
            val makesText = makesTextAgain && option.makesTextAgain
            // Set only through the use case's onReplaced callback, and read after runGated
            // returns.
            val replaced = kotlin.jvm.internal.Ref.BooleanRef()
            val ran = aiGate.runGated(
                "transcribe",
                { finishingQueue.busy.value },
                {},
                { transcribeAgainCapture(model, replaced) },
            )
            if (ran) {
                // The text notice needs both a replaced transcript and text asked for and
                // supported. No speech, no audio or a failure before the replacement sends
                // nothing.
                if (replaced.element && makesText) {
                    Log.i(
                        TAG,
                        "Recording $sessionId transcribed again by ${model.id}: in " +
                            "${RecordingLanguage.transcribedBy(model)} now, its name, notes, to-dos and ideas to be made again",
                    )
                    _notices.trySend(AudioNotice.TextToMakeAgain)
                }
            } else {
                /** Other AI work holds the gate. */
                _uiState.update { it.copy(transcribeChoice = null, error = AudioError.AiBusy) }
            }
        }
    }

    /** A recording started: the transcribe-again work is reported as stopped; the transcript stays. */
    internal fun stoppedForRecording() {
        Log.i(TAG, "Transcribe again of $sessionId stopped: a recording started; the transcript stays")
        // Posted with this page as the source of the stop.
        stoppedWork.post(StoppedWork.Kind.TRANSCRIBE_AGAIN, sessionId, this)
    }

    /**
     * Runs the transcription again with [model] and reports the outcome. The audio usage and the
     * processing service are held for the whole run and released however it ends.
     */
    internal suspend fun transcribe(model: SpeechModelId, onReplaced: () -> Unit) {
        audioUsage.begin(sessionId)
        try {
            processingService.startProcessing(ProcessingHolders.transcribe(sessionId))
            // The use case runs off the main thread. The audio usage begun above covers the run,
            // apart from this page's playback, which keeps its own mark in playingInUse.
            val outcome = withContext(Dispatchers.Default) {
                transcribeAgainUseCase(sessionId, model) { fraction ->
                    _uiState.update { it.copy(transcription = it.transcription?.copy(fraction = fraction)) }
                }
            }
            /** A cancelled run reports nothing. */
            coroutineContext.ensureActive()
            outcome.onSuccess { verdict ->
                when (verdict) {
                    TranscribeAgainOutcome.Replaced -> {
                        onReplaced()
                        _notices.trySend(AudioNotice.Transcribed)
                    }
                    TranscribeAgainOutcome.NoSpeech -> _uiState.update { it.copy(error = AudioError.NoSpeech) }
                    TranscribeAgainOutcome.NoAudio -> Unit
                }
            }
            outcome.exceptionOrNull()?.let { e ->
                Log.e(TAG, "Transcribing the recording again with ${model.id} failed", e)
                _uiState.update { it.copy(error = AudioError.TranscribeFailed) }
            }
            // The audio is read back after every outcome, including failure.
            val audio = audioRepository.find(sessionId)
            _uiState.update { it.copy(audio = audio) }
        } finally {
            audioUsage.end(sessionId)
            _uiState.update { it.copy(transcription = null) }
            processingService.stopProcessing(ProcessingHolders.transcribe(sessionId))
        }
    }

    /** Cancels the running transcription, marking its progress as cancelling. */
    fun cancelTranscription() {
        // Only an active job is cancelled, so a finished run keeps its state.
        if (transcribeJob?.isActive != true) return
        // When no progress is shown, transcription stays null.
        _uiState.update { it.copy(transcription = it.transcription?.copy(stopping = true)) }
        transcribeJob?.cancel()
    }

    fun clearError() = _uiState.update { it.copy(error = null) }

    /**
     * viewModelScope is closed by the time this runs, so the playback collector may no longer see
     * the stop. The audio usage is therefore released directly, and markPlaying ignores it if it
     * was never held.
     */
    override fun onCleared() {
        super.onCleared()
        player.stop(sessionId)
        markPlaying(false)
    }

    internal companion object {
        const val TAG = "RecordingAudioVM"

        /** The player's default state, shown while this recording is not loaded. */
        val NOT_LOADED = RecordingPlayer.State()
    }
}
