package com.lansavio.presentation.settings

import com.lansavio.domain.model.AiModelStatus
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.SpeechModelStatus
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.model.AppSettings

/**
 * State of the Models page: speech models, AI models and the condition of the live model's files.
 */
data class ModelsUiState(
    val speech: List<SpeechModelState>,
    val ai: List<AiModelState>,
    val liveModelFiles: ModelFileState = ModelFileState.Intact,
) {
    /** Whether an installed AI model exists that does not write live notes. */
    val finishingModelOnPhone: Boolean
        get() = ai.any { !it.variant.writesLiveNotes && it.status is AiModelStatus.Installed }

    /** Whether an installed AI model exists that writes live notes. */
    val liveNotesModelOnPhone: Boolean
        get() = ai.any { it.variant.writesLiveNotes && it.status is AiModelStatus.Installed }

    val speechDownloading: Boolean
        get() = speech.any { it.status is SpeechModelStatus.Downloading }

    /** Installed speech models other than Live that understand English or German. */
    val afterStopChoices: List<SpeechModelId>
        get() = speech
            .filter { it.model != SpeechModelId.LIVE && it.status == SpeechModelStatus.Installed }
            .map { it.model }
            .filter { it.understands("en") || it.understands("de") }

    /**
     * A paused model may always be deleted; an installed one only if it is not Live and another
     * speech model stays installed.
     */
    fun mayDelete(model: SpeechModelId): Boolean {
        // Null when the model is not in the list, which makes the model non-deletable.
        val status = statusOf(model)

        if (status == SpeechModelStatus.Paused) return true
        if (status == SpeechModelStatus.Installed && model != SpeechModelId.LIVE) {
            // Any other installed model counts, including Live, so deleting never leaves zero
            // installed speech models.
            if (speech.any { it.model != model && it.status == SpeechModelStatus.Installed }) return true
        }
        return false
    }

    /**
     * Live must be installed and its files Damaged or Missing; intact files offer no repair.
     */
    val repairOffered: Boolean get() = statusOf(SpeechModelId.LIVE) == SpeechModelStatus.Installed && liveModelFiles in REPAIRED

    /**
     * Only an installed Malayalam model has a consequence; a paused or absent one gives NONE.
     */
    fun deleteConsequence(model: SpeechModelId): DeleteConsequence =
        if (model == SpeechModelId.INDICCONFORMER_ML && statusOf(model) == SpeechModelStatus.Installed) DeleteConsequence.MALAYALAM_IN_ENGLISH_OR_GERMAN
        else DeleteConsequence.NONE

    /** Deleting the last installed live-notes model leaves no notes. */
    fun deleteConsequence(variant: LlmModelVariant): DeleteConsequence {
        // False when the variant is not listed or is not fully installed, for example still
        // downloading.
        val whole = ai.firstOrNull { it.variant == variant }?.status is AiModelStatus.Installed
        // Only installed models that write live notes can take over; finishing-only models do not
        // count.
        val another = ai.any { it.variant != variant && it.variant.writesLiveNotes && it.status is AiModelStatus.Installed }
        return if (variant.writesLiveNotes && whole && !another) DeleteConsequence.NO_NOTES else DeleteConsequence.NONE
    }

    private fun statusOf(model: SpeechModelId) =
        speech.firstOrNull { it.model == model }?.status

    companion object {
        const val OFFERS_LIVE_MODEL_ACTIONS_WHEN_HEALTHY = false

        /** Live model file states for which a repair is offered. */
        private val REPAIRED = setOf(ModelFileState.Damaged, ModelFileState.Missing)
    }
}

/** Drops [model] from the after-stop transcription pick if that pick names it. */
fun AppSettings.withoutSpeechModel(model: SpeechModelId): AppSettings =
    if (transcribeAfterStop == model) copy(transcribeAfterStop = null) else this
