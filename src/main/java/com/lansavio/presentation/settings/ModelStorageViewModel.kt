package com.lansavio.presentation.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.device.DeviceTierDetector
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.settings.CleanupPlan
import com.lansavio.domain.settings.ModelActivity
import com.lansavio.domain.settings.ModelCleanup
import com.lansavio.domain.settings.ModelOnPhone
import com.lansavio.domain.settings.ModelRef
import com.lansavio.domain.settings.ModelSettingsFacts
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the Settings → Storage screen: what models sit on the phone, which of them
 * nothing uses any more, and removing them. A refusal from the cleanup keeps the file.
 *
 * The removal itself lives in [ModelRemoval].
 */
class ModelStorageViewModel @Inject constructor(
    private val reader: ModelStorageReader,
    private val modelDownloadManager: ModelDownloadManager,
    downloadStateManager: DownloadStateManager,
    settingsRepository: SettingsRepository,
    private val deviceTierDetector: DeviceTierDetector,
) : ViewModel() {

    private val editor = SettingsEditor(settingsRepository, viewModelScope)

    private val removal = ModelRemoval(
        modelDownloadManager = modelDownloadManager,
        settingsRepository = settingsRepository,
        editor = editor,
        recommended = { deviceTierDetector.detectRecommendedVariant() }
    )

    /** Bumped after a removal run so the screen re-reads its state. */
    private val removals = MutableStateFlow(0)

    /**
     * The buffer holds notices sent while no one collects. Through receiveAsFlow each notice
     * reaches only one collector.
     */
    private val notices = Channel<StorageNotice>(Channel.BUFFERED)

    /** One-shot feedback after a removal or a refusal. */
    val notice: Flow<StorageNotice> = notices.receiveAsFlow()

    /** The weights currently being downloaded, as reported by the download state manager. */
    private val downloads: StateFlow<Set<ModelRef>> = combine(
        downloadStateManager.sttDownloadState,
        downloadStateManager.sttModel,
        downloadStateManager.llmDownloadState,
        downloadStateManager.llmVariant,
        downloadStateManager.readerDownloadState,
    ) { sharedSpeech, sharedSpeechModel, llm, llmVariant, book ->
        ModelStorageReader.downloadingOf(sharedSpeech, sharedSpeechModel, llm, llmVariant, book)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Re-read when the downloads change, the reader reports a change or a removal lands,
     * plus on subscription.
     */
    val state: StateFlow<ModelStorageUiState> = combine(downloads, reader.changes(), removals) { now, _, _ ->
        read(now)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), ModelStorageUiState())

    private suspend fun read(downloading: Set<ModelRef>): ModelStorageUiState {
        val models = reader.modelsOnPhone()
        val facts = reader.facts()
        val activity = reader.activity(downloading)
        val rows = storedModels(models, facts, activity)
        // The plan uses the same snapshot as the rows, so both agree on what is unused.
        val plan = ModelCleanup.unused(models, facts, activity)
        // Usable space on the nearest existing folder of the speech model directory.
        val free = withContext(Dispatchers.IO) {
            // The model directory may not exist yet, so space is read from its closest existing
            // parent. Free space is null when no parent exists.
            nearestFolder(modelDownloadManager.speechModelDir())?.usableSpace
        }
        return ModelStorageUiState(rows, plan, free)
    }

    /**
     * Removes the models [plan] names that are still unused. The plan is remade against a
     * fresh scan and the current downloads first, so a model that would now be refused is
     * kept.
     */
    fun removeUnused(plan: CleanupPlan) {
        viewModelScope.launch {
            // NonCancellable lets a started removal finish, send its notice and bump the counter
            // even if the screen leaves and viewModelScope is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // downloads is shared eagerly, so its value is current even while nothing collects
                // state.
                val current = ModelCleanup.unused(
                    models = reader.modelsOnPhone(),
                    facts = reader.facts(),
                    activity = reader.activity(downloads.value),
                )
                // Only models both in the caller's plan and in the fresh plan are removed. A model
                // that became unused after the plan was shown is left alone too.
                val safe = current.models.mapTo(mutableSetOf()) { it.ref }.let { safeNow ->
                    plan.models.filter { it.ref in safeNow }
                }
                safe.forEach { remove(it.ref) }
                val freed = safe.sumOf { it.bytes }
                // Decimal megabytes with integer division, e.g. 1_999_999 bytes logs as 1 MB.
                Log.i(TAG, "Models removed as unused: ${safe.size} of ${plan.models.size}, ${freed / BYTES_PER_MB} MB")
                // An empty intersection reports InUseNow, not Removed with zero models.
                val notice = if (safe.isEmpty()) StorageNotice.InUseNow
                             else StorageNotice.Removed(safe.size, freed)
                notices.send(notice)
                // Bumping the counter makes the combine in state re-read the phone.
                removals.value++
            }
        }
    }

    /** Removes one weight. Refuses, and says so, when the cleanup refuses it. */
    fun remove(model: ModelOnPhone) {
        viewModelScope.launch {
            val ref = model.ref
            withContext(NonCancellable + Dispatchers.IO) {
                val activity = reader.activity(downloads.value)
                val facts = reader.facts()
                // The refusal is checked against a fresh activity and facts read, not the row the
                // user tapped.
                val refusal = ModelCleanup.refusal(ref, activity, facts)
                if (refusal != null) {
                    notices.send(StorageNotice.InUseNow)
                    return@withContext
                }
                // The setting change returned by the removal travels with the notice so the screen
                // can report it.
                val disable = remove(ref)
                Log.i(TAG, "Model removed alone: ${model.bytes / BYTES_PER_MB} MB")
                notices.send(StorageNotice.Removed(1, model.bytes, disable))
                removals.value++
            }
        }
    }

    private suspend fun remove(ref: ModelRef): SettingChange? = when (ref) {
        is ModelRef.Speech -> removal.removeSpeech(ref.id)
        is ModelRef.Ai -> removal.removeAi(ref.variant)
    }

    companion object {
        private const val TAG = "LansavioStorage"

        private const val BYTES_PER_MB = 1_000_000L

        /** Stops sharing the state 5 s after the last subscriber leaves. */
        private const val STOP_TIMEOUT_MS = 5_000L

        fun storedModels(
            models: List<ModelOnPhone>,
            facts: ModelSettingsFacts,
            activity: ModelActivity,
        ): List<StoredModel> = models.map {
            // Uses and refusal for every row come from one shared facts and activity snapshot.
            StoredModel(it, ModelCleanup.usesOf(it.ref, facts), ModelCleanup.refusal(it.ref, activity, facts))
        }

        /** The given folder or its closest existing parent, or null when none exists. */
        internal fun nearestFolder(dir: File): File? =
            generateSequence(dir) { it.parentFile }.firstOrNull { it.exists() }
    }
}
