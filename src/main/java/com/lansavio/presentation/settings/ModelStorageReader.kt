/*
 * Collects the three inputs that model cleanup plans from: bytes each model occupies on disk, what
 * the saved settings imply about each model, and which models are busy right now. unusedPlan takes
 * one snapshot of each and hands them to ModelCleanup.unused. changes merges every underlying
 * source into a bare Unit signal so a screen can recompute those snapshots. The instance methods
 * only fetch current values. The companion's functions do the mapping from plain arguments, so
 * they can be called without any repositories.
 */
package com.lansavio.presentation.settings

import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.data.quickkey.QuickKeySettingsRepository
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.repository.FinishingModelRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.settings.CleanupPlan
import com.lansavio.domain.settings.ModelActivity
import com.lansavio.domain.settings.ModelCleanup
import com.lansavio.domain.settings.ModelOnPhone
import com.lansavio.domain.settings.ModelRef
import com.lansavio.domain.settings.ModelSettingsFacts
import com.lansavio.presentation.main.ActiveRecorder

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Turns what is on disk, the saved settings and what is busy right now
 * into the facts [ModelCleanup] plans from.
 */
@Singleton
class ModelStorageReader @Inject constructor(
    private val modelDownloadManager: ModelDownloadManager,
    private val settingsRepository: SettingsRepository,
    private val quickKeySettingsRepository: QuickKeySettingsRepository,
    private val finishingModelRepository: FinishingModelRepository,
    private val activeRecorder: ActiveRecorder,
    private val finishingQueue: FinishingQueue,
    private val processing: LlmProcessingServiceController,
) {
    /** Every catalog model with bytes on the phone, partial AI downloads included. */
    suspend fun modelsOnPhone(): List<ModelOnPhone> = withContext(Dispatchers.IO) {
        // A model stays in the list when speech and reader bytes together exceed zero. So reader
        // files alone keep INDICCONFORMER_ML listed even when its own files are absent.
        val speech = SpeechModelId.entries.mapNotNull { model ->
            // INDICCONFORMER_ML's size also counts the reader models on the phone.
            val sharedReader = if (model == SpeechModelId.INDICCONFORMER_ML) {
                ReaderModelId.entries.sumOf { modelDownloadManager.readerModelBytesOnPhone(it) }
            } else {
                0L
            }
            // The whole flag reflects only the speech model's own download state, not whether the
            // reader models are complete.
            val bytes = modelDownloadManager.speechModelBytesOnPhone(model) + sharedReader
            ModelOnPhone(
                ref = ModelRef.Speech(model),
                bytes = bytes,
                whole = modelDownloadManager.isSttModelDownloaded(model),
            ).takeIf { bytes > 0 }
        }
        // The AI file name comes from the variant's config, so both the complete-file lookup and
        // the partial-byte lookup use the same name.
        val ai = LlmModelVariant.entries.mapNotNull { variant ->
            val filename = modelConfigForVariant(variant).llmFilename
            val path = modelDownloadManager.getLlmModelPath(filename)
            // A complete file's length wins; partial bytes are consulted only when there is no
            // path. For example, no finished file and 300 partial bytes gives bytes 300, whole
            // false. A complete file reporting length 0 yields 0 and is dropped.
            val bytes = path?.let { File(it).length() }
                ?: modelDownloadManager.llmPartialBytes(filename)
            ModelOnPhone(
                ref = ModelRef.Ai(variant),
                bytes = bytes,
                whole = path != null,
            ).takeIf { bytes > 0 }
        }
        // Speech models come first in enum order, then AI variants in enum order.
        speech + ai
    }

    /** What the saved settings say about each model. */
    suspend fun facts(): ModelSettingsFacts {
        // Each first() suspends until its flow has a value, then takes just that one snapshot.
        val settings = settingsRepository.settings.first()
        val quickKey = quickKeySettingsRepository.get()
        val finishingOn = finishingModelRepository.observeEnabled().first()
        return factsOf(
            settings = settings,
            quickKeyLanguage = quickKey.language,
            finishingModelOn = finishingOn,
        )
    }

    /**
     * Reads current state values without suspending. Downloads are not tracked here, so callers
     * pass the set built by downloadingOf.
     */
    fun activity(downloading: Set<ModelRef> = emptySet()): ModelActivity =
        activityOf(
            recorder = activeRecorder.current.value?.activity,
            finishing = finishingQueue.busy.value,
            holders = processing.heldBy.value,
            downloading = downloading,
        )

    /**
     * No downloading set is passed, so in-flight downloads are absent from this plan's activity.
     * Activity is read last, after the disk scan and settings reads.
     */
    suspend fun unusedPlan(): CleanupPlan = ModelCleanup.unused(
        models = modelsOnPhone(),
        facts = facts(),
        activity = activity(),
    )

    /**
     * Emits whenever the model files, the settings, the recorder, the
     * finishing queue or the processing holders change.
     */
    fun changes(): Flow<Unit> =
        combine(
            combine(
                modelDownloadManager.modelFilesChanged,
                settingsRepository.settings,
                quickKeySettingsRepository.observe(),
            ) { _, _, _ -> },
            finishingModelRepository.observeEnabled(),
            activeRecorder.current,
            finishingQueue.busy,
            processing.heldBy,
        ) { _, _, _, _, _ -> }

    /**
     * Pure functions of their arguments; the instance methods feed them live values.
     */
    companion object {
        /**
         * Which models are mid-download. A reader download counts as
         * INDICCONFORMER_ML.
         */
        fun downloadingOf(
            speech: DownloadState,
            speechModel: SpeechModelId?,
            ai: DownloadState,
            aiVariant: LlmModelVariant?,
            reader: DownloadState = DownloadState.Idle,
        ): Set<ModelRef> = setOfNotNull(
            speechModel.takeIf { speech.inFlight }?.let { ModelRef.Speech(it) },
            aiVariant.takeIf { ai.inFlight }?.let { ModelRef.Ai(it) },
            ModelRef.Speech(SpeechModelId.INDICCONFORMER_ML).takeIf { reader.inFlight },
        )

        /** Prefixes of the holders of a processing reservation. */
        private const val FINISH = "finish:"
        /**
         * Holders are matched by prefix. A "finish:" holder marks finishing even when the queue
         * itself reports idle.
         */
        private const val TRANSCRIBE = "transcribe:"
        private val AI_WORK = listOf("rewrite:", "todos:", "map")

        /**
         * Only Downloading and Verifying count as in flight; any other state, Idle included, does
         * not.
         */
        private val DownloadState.inFlight: Boolean
            get() = this is DownloadState.Downloading || this is DownloadState.Verifying

        /** What the settings say about each model, shaped for [ModelCleanup]. */
        fun factsOf(
            settings: AppSettings,
            quickKeyLanguage: RecordingLanguage,
            finishingModelOn: Boolean,
        ): ModelSettingsFacts = ModelSettingsFacts(
            aiNotesOn = settings.llmEnabled,
            chosenAi = settings.llmModelVariant,
            finishingModelOn = finishingModelOn,
            betterTranscript = settings.transcribeAfterStop,
            malayalamChosen =
                settings.homeLanguage == RecordingLanguage.MALAYALAM ||
                    quickKeyLanguage == RecordingLanguage.MALAYALAM,
        )

        /** Which models are loaded or mid-load right now. */
        fun activityOf(
            recorder: ActiveRecorder.Activity?,
            finishing: Boolean,
            holders: Set<String>,
            downloading: Set<ModelRef> = emptySet(),
        ): ModelActivity {
            // A missing recorder and an IDLE one both mean not recording; every other activity
            // counts.
            val recording = recorder != null && recorder != ActiveRecorder.Activity.IDLE
            // Example: finishing false with holders {"finish:7", "rewrite:3"} gives finishing
            // true, transcribingAgain false and aiWork true.
            return ModelActivity(
                recording = recording,
                finishing = finishing || holders.any { it.startsWith(FINISH) },
                transcribingAgain = holders.any { it.startsWith(TRANSCRIBE) },
                aiWork = holders.any { holder -> AI_WORK.any(holder::startsWith) },
                downloading = downloading,
            )
        }
    }
}
