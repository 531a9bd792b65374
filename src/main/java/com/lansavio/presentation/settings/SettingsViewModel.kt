package com.lansavio.presentation.settings

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.usecase.audio.AudioRetentionScheduler
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.device.DeviceTierDetector
import com.lansavio.data.quickkey.QuickKeySettingsRepository
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.model.LlmModelChoice
import com.lansavio.domain.model.NotesLanguage
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.ThemeMode
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.usecase.audio.ApplyAudioRetentionUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * Tells the scheduler the new retention days when either the compress
 * or the delete days changed.
 */
fun AudioRetentionScheduler.followRules(before: AppSettings, after: AppSettings) {
    // Both days are sent when either changes; for example, compress 7→14 with delete unchanged at
    // 30 calls rulesChanged(14, 30).
    if (
        after.audioCompressAfterDays != before.audioCompressAfterDays ||
        after.audioDeleteAfterDays != before.audioDeleteAfterDays
    ) {
        rulesChanged(after.audioCompressAfterDays, after.audioDeleteAfterDays)
    }
}

@HiltViewModel
@Suppress("TooManyFunctions")
class SettingsViewModel
    @Inject
    constructor(
        private val settingsRepository: SettingsRepository,
        private val modelDownloadManager: ModelDownloadManager,
        private val downloadStateManager: DownloadStateManager,
        private val deviceTierDetector: DeviceTierDetector,
        categoryRepository: CategoryRepository,
        private val quickKeySettingsRepository: QuickKeySettingsRepository,
        internal val audioRepository: RecordingAudioRepository,
        internal val applyAudioRetention: ApplyAudioRetentionUseCase,
        internal val retentionScheduler: AudioRetentionScheduler,
    ) : ViewModel() {
        // Edits run in viewModelScope, so a plain edit still pending when the screen closes may be
        // cancelled; retention changes use toTheEnd instead.
        private val editor = SettingsEditor(settingsRepository, viewModelScope)

        // Eagerly starts collecting as soon as the view model exists, so settings holds the stored
        // values early; until the first emission it holds the AppSettings() defaults.
        val settings: StateFlow<AppSettings> =
            settingsRepository.settings
                .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

        /**
         * Which local AI-notes models are installed, alongside the current LLM download state and
         * variant. Re-evaluated whenever a model file changes.
         */
        val aiNotesModels: StateFlow<AiNotesModels> =
            combine(
                downloadStateManager.llmDownloadState,
                downloadStateManager.llmVariant,
                modelDownloadManager.modelFilesChanged,
            ) { download, variant, _ ->
                AiNotesModels.of(modelDownloadManager.installedLlmVariants(), download, variant)
            }.flowOn(Dispatchers.IO)
                .stateIn(
                    viewModelScope,
                    SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                    AiNotesModels.of(modelDownloadManager.installedLlmVariants()),
                )

        /** The user's recording categories. Null until the first emission. */
        val categories: StateFlow<List<RecordingCategory>?> =
            categoryRepository.observeAll()
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

        /** The saved destination category id, or null until the user picks one. */
        val quickKeyCategoryId: StateFlow<String?> =
            quickKeySettingsRepository.observe()
                .map { it.categoryId }
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

        /** The saved transcription language for quick-key recordings. */
        val quickKeyLanguage: StateFlow<RecordingLanguage> =
            quickKeySettingsRepository.observe()
                .map { it.language }
                .stateIn(
                    viewModelScope,
                    SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                    RecordingLanguage.ENGLISH_OR_GERMAN,
                )

        /**
         * Whether the Malayalam speech model is intact on this device. Re-checked on each speech
         * download change and whenever a model file changes, off the main thread.
         */
        val malayalamOnPhone: StateFlow<Boolean> =
            combine(
                downloadStateManager.sttDownloadState,
                modelDownloadManager.modelFilesChanged,
            ) { _, _ ->
                modelDownloadManager.checkSttModel(SpeechModelId.INDICCONFORMER_ML) == ModelFileState.Intact
            }.flowOn(Dispatchers.IO)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

        /** Proof that the quick key works, derived from the saved quick-key settings. */
        val quickKeyProof: StateFlow<QuickKeyProof> =
            quickKeySettingsRepository.observe()
                .map { QuickKeyProof(it.lastPressAtMs, it.setUpByHand) }
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), QuickKeyProof())

        /** Whether a second quick-key press stops the recording. */
        val quickKeyStopOnSecondPress: StateFlow<Boolean> =
            quickKeySettingsRepository.observe()
                .map { it.stopOnSecondPress }
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), true)

        /**
         * Kept recordings' storage use, re-measured whenever the saved audio changes. Null until
         * the first measurement.
         */
        val audioStorage: StateFlow<AudioStorage?> =
            audioRepository.observeChanges().onStart { emit(Unit) }
                .conflate().map { AudioStorage.of(audioRepository.storedBytes()) }
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

        /** The pending deletion awaiting user confirmation. */
        private val _audioDeleteToConfirm = MutableStateFlow<AudioDeleteConfirm?>(null)
        val audioDeleteToConfirm: StateFlow<AudioDeleteConfirm?> = _audioDeleteToConfirm.asStateFlow()

        init {
            // Point the stored model at an installed one when the stored variant or path doesn't
            // match what's on the device.
            viewModelScope.launch(Dispatchers.IO) {
                // first() reads the stored settings once; later changes do not re-run this check.
                val settings = settingsRepository.settings.first()
                // A null pick ends the check and leaves the stored model untouched.
                val variant =
                    LlmModelChoice.pick(
                        current = settings.llmModelVariant,
                        recommended = deviceTierDetector.detectRecommendedVariant(),
                        installed = modelDownloadManager.installedLlmVariants(),
                    ) ?: return@launch
                // Without a resolvable file path for the picked variant, the stored settings are
                // left as they are.
                val path =
                    modelDownloadManager.getLlmModelPath(
                        modelConfigForVariant(variant).llmFilename,
                    ) ?: return@launch
                // Both fields are compared because the path can differ while the variant matches;
                // writing only on a difference avoids a needless store update each time the screen
                // opens.
                if (variant != settings.llmModelVariant || path != settings.llmModelPath) {
                    editor.edit { it.copy(llmModelPath = path, llmModelVariant = variant) }
                }
            }
        }

        fun updateLlmEnabled(enabled: Boolean) = editor.edit { it.copy(llmEnabled = enabled) }

        fun updateNotesLanguage(language: NotesLanguage) =
            editor.edit { it.copy(notesLanguage = language) }

        fun updateThemeMode(themeMode: ThemeMode) = editor.edit { it.copy(themeMode = themeMode) }

        fun updateVibrateOnStartStop(enabled: Boolean) =
            editor.edit { it.copy(vibrateOnStartStop = enabled) }

        fun updateKeepScreenOnWhileRecording(enabled: Boolean) =
            editor.edit { it.copy(keepScreenOnWhileRecording = enabled) }

        /** Whether recorded audio is kept at all. */
        fun updateKeepAudio(keep: Boolean) = editor.edit { it.copy(keepAudio = keep) }

        // Retention changes go through changeRetention rather than the editor's plain edit, so the
        // retention work runs against the settings before and after the change.

        fun updateAudioCompressAfterDays(days: Int?) {
            // Compression age goes through changeRetention so existing recordings are processed
            // under the new age right away.
            toTheEnd { changeRetention { it.copy(audioCompressAfterDays = days) } }
        }

        /**
         * Applies a new deletion age directly, or asks for confirmation first when the choice
         * calls for it.
         */
        fun chooseAudioDeleteAfterDays(days: Int?) {
            toTheEnd {
                // The deletable count is measured against the stored settings with only the
                // deletion age swapped in, so it shows what this one choice would remove.
                val stored = settingsRepository.settings.first()
                val choice =
                    AudioDeleteChoice.of(stored.audioDeleteAfterDays, days) { newDays ->
                        chooseAudioDelete(stored, newDays)
                    }
                when (choice) {
                    // An unchanged choice writes nothing and runs no retention pass.
                    AudioDeleteChoice.Unchanged -> Unit
                    AudioDeleteChoice.Apply -> changeRetention { it.copy(audioDeleteAfterDays = days) }
                    is AudioDeleteChoice.Ask -> _audioDeleteToConfirm.value = choice.confirm
                }
            }
        }

        fun confirmAudioDelete() {
            // Clearing the pending value before launching means a second confirm tap finds null
            // and returns, so one deletion age is applied once.
            val confirm = _audioDeleteToConfirm.value ?: return
            _audioDeleteToConfirm.value = null
            // confirm.days is the age captured when the dialog was raised, not a fresh read of the
            // choice.
            toTheEnd { changeRetention { it.copy(audioDeleteAfterDays = confirm.days) } }
        }

        fun dismissAudioDelete() {
            // Dismissing only drops the pending choice; the stored deletion age stays as it was.
            _audioDeleteToConfirm.value = null
        }

        /** Makes sure the retention passes are scheduled when any retention tier is set. */
        fun keepAudioRetentionScheduled() {
            // This uses plain viewModelScope, so it is dropped if the screen goes away before the
            // settings are read.
            viewModelScope.launch {
                val stored = settingsRepository.settings.first()
                // Scheduling happens only when a compress or delete tier is set; nothing here
                // cancels an existing schedule when both are null.
                if (stored.audioCompressAfterDays != null || stored.audioDeleteAfterDays != null) {
                    withContext(Dispatchers.IO) { retentionScheduler.scheduleDaily() }
                }
            }
        }

        private suspend fun changeRetention(change: (AppSettings) -> AppSettings) {
            // The snapshot must be taken before the edit; applyAudioRetention compares the old and
            // new tiers, and reading it afterwards would hand it the same settings twice.
            val before = settingsRepository.settings.first()
            editor.update(change)
            // Re-read rather than applying change to before, so the retention pass sees exactly
            // what the repository stored.
            val after = settingsRepository.settings.first()
            withContext(Dispatchers.IO) {
                // Scheduling comes before the immediate pass, so the periodic passes are set up
                // even if applying retention now fails.
                changeRetention(before, after)
            }
        }

        /** Runs [block] to completion even if the screen goes away meanwhile. */
        private fun toTheEnd(block: suspend () -> Unit) {
            // NonCancellable keeps the settings write and the retention pass running after
            // viewModelScope is cancelled, so leaving the screen mid-change never stores a new
            // retention age without applying it.
            viewModelScope.launch { withContext(NonCancellable) { block() } }
        }

        fun updateSavePlace(save: Boolean) = editor.edit { it.copy(savePlace = save) }

        /** Sets the category every quick-key recording is saved to. */
        fun setQuickKeyCategory(categoryId: String) {
            viewModelScope.launch { quickKeySettingsRepository.setCategoryId(categoryId) }
        }

        /** Sets whether a second press of the bound key stops the recording. */
        fun setQuickKeyStopOnSecondPress(stop: Boolean) {
            viewModelScope.launch { quickKeySettingsRepository.setStopOnSecondPress(stop) }
        }

        /** Sets the language used to transcribe quick-key recordings. */
        fun setQuickKeyLanguage(language: RecordingLanguage) {
            viewModelScope.launch { quickKeySettingsRepository.setLanguage(language) }
        }

        /** Records that the user finished the quick-key setup. */
        fun markQuickKeySetUp() {
            viewModelScope.launch { quickKeySettingsRepository.markSetUp() }
        }

        private companion object {
            /**
             * The shared flows keep their upstream alive for 5000 ms after the last subscriber
             * leaves, so a brief gap such as a configuration change does not restart them.
             */
            const val STOP_TIMEOUT_MS = 5000L
        }
    }
