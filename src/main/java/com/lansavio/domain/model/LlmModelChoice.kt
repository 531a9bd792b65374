package com.lansavio.domain.model

/** Which language model variant to use. */
object LlmModelChoice {
    /**
     * The [current] variant when installed, else the [recommended] one when installed, else the
     * first installed variant that writes live notes; null when none fits.
     */
    fun pick(current: LlmModelVariant, recommended: LlmModelVariant?, installed: Set<LlmModelVariant>): LlmModelVariant? =
        when {
            current in installed -> current
            recommended != null && recommended in installed -> recommended
            else -> LlmModelVariant.forLiveNotes.firstOrNull { it in installed }
        }
}
