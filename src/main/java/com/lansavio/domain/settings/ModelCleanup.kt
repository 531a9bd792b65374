package com.lansavio.domain.settings

import com.lansavio.domain.model.SpeechModelId

object ModelCleanup {

    /** Unused size at or above which the cleanup hint is due. */
    const val HINT_BYTES = 1_000_000_000L

    /** What the current settings use [ref] for; empty when nothing does. */
    fun usesOf(ref: ModelRef, facts: ModelSettingsFacts): Set<ModelUse> =
        when (ref) {
            is ModelRef.Speech -> when (ref.id) {
                // The recording model is always reported as used, whatever the settings.
                SpeechModelId.PARAKEET_V3 -> setOf(ModelUse.RECORDING)
                // The language key always uses it, so this set is never empty; Malayalam is added
                // only when chosen.
                SpeechModelId.INDICCONFORMER_ML -> setOfNotNull(
                    if (facts.malayalamChosen) ModelUse.MALAYALAM else null,
                    ModelUse.LANGUAGE_KEY,
                )
                // Used only while it is the chosen better-transcript model.
                SpeechModelId.PARAKEET_V2_EN,
                SpeechModelId.COHERE_TRANSCRIBE ->
                    setOfNotNull(if (facts.betterTranscript == ref.id) ModelUse.BETTER_TRANSCRIPT else null)
            }
            is ModelRef.Ai -> when {
                // With AI notes off, no AI model has a use, so each becomes a cleanup candidate.
                !facts.aiNotesOn -> emptySet()
                // Only the chosen live-notes variant counts; other live-notes variants have no
                // use.
                ref.variant.writesLiveNotes ->
                    setOfNotNull(if (ref.variant == facts.chosenAi) ModelUse.AI_NOTES else null)
                else -> setOfNotNull(if (facts.finishingModelOn) ModelUse.FINISHING else null)
            }
        }

    /** Why [ref] may not be removed now, or null when it may. */
    fun refusal(ref: ModelRef, activity: ModelActivity, facts: ModelSettingsFacts): RemoveRefusal? =
        when {
            // The recording model is never removable.
            ref == ModelRef.Speech(SpeechModelId.PARAKEET_V3) -> RemoveRefusal.NEEDED_TO_RECORD
            else -> when {
                // Checked after the recording-model rule, so PARAKEET_V3 reports NEEDED_TO_RECORD
                // even while it is in use.
                mayHold(ref, activity, facts) -> RemoveRefusal.IN_USE_NOW
                else -> null
            }
        }

    /** Could [ref] be needed right now by a download or a running job? */
    fun mayHold(ref: ModelRef, activity: ModelActivity, facts: ModelSettingsFacts): Boolean =
        ref in activity.downloading ||
            when (ref) {
                is ModelRef.Speech -> when (ref.id) {
                    SpeechModelId.PARAKEET_V3 ->
                        activity.recording || activity.finishing || activity.transcribingAgain
                    SpeechModelId.INDICCONFORMER_ML ->
                        activity.recording || activity.finishing || activity.transcribingAgain ||
                            activity.aiWork
                    SpeechModelId.PARAKEET_V2_EN,
                    SpeechModelId.COHERE_TRANSCRIBE ->
                        activity.finishing || activity.transcribingAgain
                }
                is ModelRef.Ai -> when {
                    ref.variant.writesLiveNotes && ref.variant == facts.chosenAi ->
                        activity.recording || activity.finishing || activity.aiWork
                    // An unchosen live-notes variant falls to false below, so only a download can
                    // hold it.
                    !ref.variant.writesLiveNotes -> activity.finishing || activity.aiWork
                    else -> false
                }
            }

    /** Whole, unused models other than the recording model, split into the ones that
     *  can go now and the ones that may be in use. */
    fun unused(models: List<ModelOnPhone>, facts: ModelSettingsFacts, activity: ModelActivity): CleanupPlan {
        // Partial models are never planned, whatever their size.
        val candidates = models.filter {
            it.whole && usesOf(it.ref, facts).isEmpty() &&
                it.ref != ModelRef.Speech(SpeechModelId.PARAKEET_V3)
        }
        // partition returns matches first, so models that mayHold flags go to waiting and the rest
        // are removable.
        val (waiting, removable) = candidates.partition { mayHold(it.ref, activity, facts) }
        return CleanupPlan(removable, waiting)
    }

    /**
     * Waiting models count too, so 600 MB removable plus 400 MB waiting reaches the hint.
     */
    fun hintDue(plan: CleanupPlan): Boolean = plan.unusedBytes >= HINT_BYTES
}
