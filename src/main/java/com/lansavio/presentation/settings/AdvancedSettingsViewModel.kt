/*
 * Backs the advanced settings screen by merging settings, download-manager and repository flows
 * into StateFlows for the Models panel and the vocabulary card, and by turning user actions into
 * settings edits, download commands and model removals. Reads from the file system are moved to IO
 * with flowOn, and each rebuild recomputes the whole panel from the latest values of every source.
 * Settings writes go through one SettingsEditor, and deletions go through ModelRemoval inside
 * NonCancellable blocks. Declaration order matters: the models seed value reads settings.value, so
 * settings must be created first, and removal reads recommendedVariant only through a lambda,
 * which defers the lazy device detection.
 */
package com.lansavio.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.device.DeviceTierDetector
import com.lansavio.data.service.AndroidDownloadManager
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.MicSource
import com.lansavio.domain.model.ModelStatusRules
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.SpeechModelStatus
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.repository.FinishingModelRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.SpeechVocabularyRepository
import com.lansavio.domain.usecase.stt.SpeechVocabulary
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Dependencies come in by constructor injection. Some managers are internal, not private, so code
 * in the same module can reach them.
 */
@Suppress("TooManyFunctions")
class AdvancedSettingsViewModel
@Inject
constructor(
    private val settingsRepository: SettingsRepository,
    internal val modelDownloadManager: ModelDownloadManager,
    internal val androidDownloadManager: AndroidDownloadManager,
    private val downloadStateManager: DownloadStateManager,
    private val deviceTierDetector: DeviceTierDetector,
    private val finishingModelRepository: FinishingModelRepository,
    internal val vocabularyRepository: SpeechVocabularyRepository,
) : ViewModel() {
    // Started eagerly with AppSettings() as the seed, so settings.value can be read at once. The
    // models seed relies on this, and until the repository emits, the value holds the defaults.
    val settings: StateFlow<AppSettings> =
        settingsRepository.settings.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = AppSettings(),
        )

    /** The finishing-model switch. Defaults on until storage says otherwise. */
    val finishingModelEnabled: StateFlow<Boolean> =
        finishingModelRepository
            .observeEnabled()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                initialValue = true,
            )

    // --- Settings write helper ---
    private val editor = SettingsEditor(settingsRepository, viewModelScope)

    // --- Device tier / recommendation ---
    // Computed lazily on first access and cached
    val recommendedVariant: LlmModelVariant by lazy { deviceTierDetector.detectRecommendedVariant() }

    // --- Orchestrators ---
    private val removal = ModelRemoval(modelDownloadManager, settingsRepository, editor) { recommendedVariant }

    /**
     * The Models panel state. The file-system work (partial byte sums, the live speech
     * model check) runs on IO; the seed value skips the live model check.
     */
    val models: StateFlow<ModelsUiState> =
        combine(
            settings.map { it.llmModelVariant }.distinctUntilChanged(),
            downloadStateManager.llmDownloadState,
            downloadStateManager.llmVariant,
            combine(
                downloadStateManager.sttDownloadState,
                downloadStateManager.sttModel,
            ) { state, model -> SpeechDownload(state, model) },
            modelDownloadManager.modelFilesChanged,
        ) { selected, llm, llmVariant, stt, _ ->
            modelsState(selected, llm, llmVariant, stt, revalidate = true)
        }.flowOn(Dispatchers.IO)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                initialValue =
                    modelsState(
                        settings.value.llmModelVariant,
                        downloadStateManager.llmDownloadState.value,
                        downloadStateManager.llmVariant.value,
                        SpeechDownload(
                            downloadStateManager.sttDownloadState.value,
                            downloadStateManager.sttModel.value,
                        ),
                        revalidate = false,
                    ),
            )

    // --- Recognition Vocabulary draft ---
    /** Whether the last write of the vocabulary list failed. */
    internal val wordsSaveFailed = MutableStateFlow(false)

    /**
     * The vocabulary card state: the stored words, the vocabulary file status, whether the
     * live speech model is installed and the save-error flag.
     */
    val words: StateFlow<WordsUiState> =
        combine(
            vocabularyRepository.observe(),
            downloadStateManager.vocabularyDownloadState,
            downloadStateManager.sttDownloadState,
            modelDownloadManager.modelFilesChanged,
            wordsSaveFailed,
        ) { list, state, _, _, saveFailed ->
            wordsState(list, state, saveFailed)
        }.flowOn(Dispatchers.IO)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                initialValue = WordsUiState(),
            )

    // The vocabulary status is picked in priority order, and a file on the phone beats any
    // download state. For example, a file present while the last download ended in Error still
    // shows OnPhone. This reads files, so it is only called from the IO-bound combine.
    private fun wordsState(
        words: List<String>,
        download: DownloadState,
        saveFailed: Boolean,
    ): WordsUiState =
        WordsUiState(
            words = words,
            vocabulary =
                when {
                    modelDownloadManager.speechVocabularyFile() != null -> VocabularyStatus.OnPhone
                    download is DownloadState.Downloading -> VocabularyStatus.Downloading
                    // Only an Error with no file on the phone surfaces its reason as Failed. Other
                    // download states with no file fall through to Missing.
                    download is DownloadState.Error -> VocabularyStatus.Failed(download.reason)
                    else -> VocabularyStatus.Missing
                },
            liveModelOnPhone = modelDownloadManager.isSttModelDownloaded(SpeechModelId.LIVE),
            saveFailed = saveFailed,
        )

    // Builds one AiModelState per LlmModelVariant entry and one SpeechModelState per SpeechModelId
    // entry, each status decided by ModelStatusRules. There is a single LLM download and a single
    // speech download, so each row is given the shared download state plus the variant or model it
    // belongs to. ModelStatusRules then sets each row apart by comparing that variant or model.
    private fun modelsState(
        selected: LlmModelVariant,
        llm: DownloadState,
        llmVariant: LlmModelVariant?,
        stt: SpeechDownload,
        revalidate: Boolean,
    ): ModelsUiState {
        // Read once per rebuild and tested per variant, rather than asking the file system again
        // for each row.
        val installed = modelDownloadManager.installedLlmVariants()
        val aiModels =
            LlmModelVariant.entries.map { variant ->
                AiModelState(
                    variant = variant,
                    status =
                        ModelStatusRules.ai(
                            variant = variant,
                            selected = selected,
                            installed = variant in installed,
                            download = llm,
                            downloadVariant = llmVariant,
                            partialBytes = modelDownloadManager.llmPartialBytes(modelConfigForVariant(variant).llmFilename),
                        ),
                )
            }
        // Each speech row gets its own installed flag and on-phone byte count, while the download
        // state and model are shared by all rows.
        val speechModels =
            SpeechModelId.entries.map { model ->
                SpeechModelState(
                    model = model,
                    status =
                        ModelStatusRules.speechModel(
                            model = model,
                            installed = modelDownloadManager.isSttModelDownloaded(model),
                            download = stt.state,
                            downloadModel = stt.model,
                            downloadedBytes = modelDownloadManager.speechModelBytesOnPhone(model),
                        ),
                )
            }
        // True only when the LIVE row's status is exactly Installed. A downloading or partial LIVE
        // model does not count.
        val liveSpeech =
            speechModels.any {
                it.model == SpeechModelId.LIVE && it.status == SpeechModelStatus.Installed
            }

        // The live model's files are checked only when asked for and the model is installed.
        val actualFiles =
            when {
                // The seed value passes revalidate = false, so this file check never runs where
                // the ViewModel is created, only inside the IO flow. Without an installed live
                // model, the files are reported as Intact.
                revalidate && liveSpeech -> modelDownloadManager.checkSttModel(SpeechModelId.LIVE)
                else -> ModelFileState.Intact
            }
        return ModelsUiState(speech = speechModels, ai = aiModels, liveModelFiles = actualFiles)
    }

    /** Hands the LLM download to the download manager. */
    fun downloadVariant(variant: LlmModelVariant) {
        androidDownloadManager.startLlmDownload(variant)
    }

    /** Resumes the LLM download of [variant]. */
    fun resumeVariant(variant: LlmModelVariant) {
        androidDownloadManager.resumeLlmDownload(variant)
    }

    /** Pauses the LLM download by cancelling the running one. */
    fun pauseDownload() {
        // Pausing and cancelling are the same call here. Continuing later goes through
        // resumeVariant, not downloadVariant.
        androidDownloadManager.cancelLlmDownload()
    }

    // The request is ignored, with settings left unchanged, when the variant does not write live
    // notes or when getLlmModelPath returns null. Path and variant are written in one edit, so
    // they always change together.
    fun selectVariant(variant: LlmModelVariant) {
        if (!variant.writesLiveNotes) return
        val config = modelConfigForVariant(variant)
        val path = modelDownloadManager.getLlmModelPath(config.llmFilename) ?: return
        editor.edit { it.copy(llmModelPath = path, llmModelVariant = variant) }
    }

    fun setFinishingModelEnabled(enabled: Boolean) {
        // finishingModelEnabled reflects the new value only after the repository emits it.
        viewModelScope.launch { finishingModelRepository.setEnabled(enabled) }
    }

    /**
     * Delete an AI model through [ModelRemoval.removeAi]; the removal is not cancelled
     * together with the scope.
     */
    fun deleteVariant(variant: LlmModelVariant) {
        // The launch runs on IO, and NonCancellable lets a removal that has already started finish
        // even if viewModelScope is cancelled while it runs.
        viewModelScope.launch(Dispatchers.IO) {
            withContext(NonCancellable) { removal.removeAi(variant) }
        }
    }

    // --- Speech models ---

    fun downloadSpeech(model: SpeechModelId) {
        androidDownloadManager.startSttDownload(model)
    }

    /** Pause the speech download by cancelling the running one. */
    fun pauseSpeechDownload() {
        androidDownloadManager.cancelSttDownload()
    }

    /** Repair, when offered: delete the live speech model and download it again. */
    fun downloadSpeechAgain() {
        // The guard reads the current models snapshot. Deletion and the new download run in order
        // in one coroutine, so the download starts only after deleteSttModel returns.
        if (!models.value.repairOffered) return
        viewModelScope.launch(Dispatchers.IO) {
            modelDownloadManager.deleteSttModel(SpeechModelId.LIVE)
            androidDownloadManager.startSttDownload(SpeechModelId.LIVE)
        }
    }

    /** Deletes a speech model when the current state allows it. */
    fun deleteSpeechModel(model: SpeechModelId) {
        // Checked against the same models snapshot the UI shows. If the state does not allow
        // deletion, nothing is launched.
        if (!models.value.mayDelete(model)) return
        viewModelScope.launch(Dispatchers.IO) {
            withContext(NonCancellable) { removal.removeSpeech(model) }
        }
    }

    fun setTranscribeAfterStop(model: SpeechModelId?) {
        // Passing null stores null for transcribeAfterStop.
        editor.edit { it.copy(transcribeAfterStop = model) }
    }

    /**
     * Cleans the text into a word list and stores it. [wordsSaveFailed] reports whether the
     * write failed. After a successful write of a non-empty list, the vocabulary download
     * starts when no vocabulary file is on the phone.
     */
    fun setWords(text: String) {
        // The steps run in order: clean, store, set the failure flag, then possibly download. For
        // example, text that cleans to an empty list is stored and clears the flag, but no
        // download starts. A failed write sets wordsSaveFailed to true, which words then shows as
        // saveFailed.
        viewModelScope.launch {
            val words = SpeechVocabulary.clean(text)
            val stored = vocabularyRepository.set(words).isSuccess
            wordsSaveFailed.value = !stored
            if (!stored || words.isEmpty()) return@launch

            // No vocabulary file on the phone yet: fetch it.
            if (withContext(Dispatchers.IO) { modelDownloadManager.speechVocabularyFile() == null }) {
                // Started only after the file check on IO finds no vocabulary file, so an existing
                // file is not fetched again.
                androidDownloadManager.startVocabularyDownload()
            }
        }
    }

    /** Starts the vocabulary download. */
    fun downloadVocabulary() {
        androidDownloadManager.startVocabularyDownload()
    }

    // The same int is stored without any conversion. LONG_MEETING writes it to a field in minutes,
    // and the other three modes write to fields in seconds.
    fun updateModeInterval(
        mode: RecordingMode,
        interval: Int,
    ) {
        editor.edit { s ->
            when (mode) {
                RecordingMode.SIMPLE_LISTENING -> {
                    s.copy(simpleListeningIntervalSeconds = interval)
                }

                RecordingMode.SHORT_MEETING -> {
                    s.copy(shortMeetingIntervalSeconds = interval)
                }

                RecordingMode.LONG_MEETING -> {
                    s.copy(longMeetingIntervalMinutes = interval)
                }

                RecordingMode.REAL_TIME_TRANSLATION -> {
                    s.copy(translationIntervalSeconds = interval)
                }
            }
        }
    }

    // The when covers all four modes, and each mode writes only its own default strategy field.
    fun updateModeDefaultStrategy(
        mode: RecordingMode,
        strategy: InsightStrategy,
    ) {
        editor.edit { s ->
            when (mode) {
                RecordingMode.SIMPLE_LISTENING -> {
                    s.copy(simpleListeningDefaultStrategy = strategy)
                }

                RecordingMode.SHORT_MEETING -> {
                    s.copy(shortMeetingDefaultStrategy = strategy)
                }

                RecordingMode.LONG_MEETING -> {
                    s.copy(longMeetingDefaultStrategy = strategy)
                }

                RecordingMode.REAL_TIME_TRANSLATION -> {
                    s.copy(translationDefaultStrategy = strategy)
                }
            }
        }
    }

    fun updateTranslationTargetLanguage(language: String) {
        editor.edit { it.copy(translationTargetLanguage = language) }
    }

    fun updateMicSource(source: MicSource) {
        editor.edit { it.copy(micSource = source) }
    }

    fun updateVadMinSilenceDuration(duration: Float) {
        // Out-of-range values are pinned to the nearest bound: 3.0 becomes 2.0 and 0.05 becomes
        // 0.1.
        val clamped = duration.coerceIn(MIN_SILENCE_DURATION_MIN, MIN_SILENCE_DURATION_MAX)
        editor.edit { it.copy(vadMinSilenceDuration = clamped) }
    }

    fun updateVadMaxSpeechDuration(duration: Float) {
        // For example, 45.0 is stored as 30.0 and 1.0 as 3.0.
        val clamped = duration.coerceIn(MAX_SPEECH_DURATION_MIN, MAX_SPEECH_DURATION_MAX)
        editor.edit { it.copy(vadMaxSpeechDuration = clamped) }
    }

    fun updateVadThreshold(threshold: Float) {
        // For example, 0.95 is stored as 0.9 and 0.1 as 0.2.
        val clamped = threshold.coerceIn(VAD_THRESHOLD_MIN, VAD_THRESHOLD_MAX)
        editor.edit { it.copy(vadThreshold = clamped) }
    }

    // All three values are written in one edit, and each default lies inside its clamp range: 0.5
    // in 0.1 to 2.0, 20.0 in 3.0 to 30.0 and 0.4 in 0.2 to 0.9.
    fun resetVadParameters() {
        editor.edit {
            it.copy(
                vadMinSilenceDuration = MIN_SILENCE_DURATION_DEFAULT,
                vadMaxSpeechDuration = MAX_SPEECH_DURATION_DEFAULT,
                vadThreshold = VAD_THRESHOLD_DEFAULT,
            )
        }
    }

    companion object {
        /**
         * The WhileSubscribed flows keep their upstream running for 5000 ms after the last
         * subscriber leaves, so a resubscribe within that time does not restart them.
         */
        private const val STOP_TIMEOUT_MS = 5000L

        const val MIN_SILENCE_DURATION_MIN = 0.1f

        const val MIN_SILENCE_DURATION_MAX = 2.0f

        const val MIN_SILENCE_DURATION_DEFAULT = 0.5f

        const val MAX_SPEECH_DURATION_MIN = 3.0f

        const val MAX_SPEECH_DURATION_MAX = 30.0f

        const val MAX_SPEECH_DURATION_DEFAULT = 20.0f

        const val VAD_THRESHOLD_MIN = 0.2f

        const val VAD_THRESHOLD_MAX = 0.9f

        const val VAD_THRESHOLD_DEFAULT = 0.4f
    }

    /** The two `combine` sources this state needs, as one value. */
    private data class SpeechDownload(
        val state: DownloadState,
        val model: SpeechModelId?,
    )
}
