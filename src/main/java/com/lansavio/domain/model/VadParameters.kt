package com.lansavio.domain.model

/**
 * The voice-activity-detection parameters for a [VadProfile]: [threshold], [minSilenceDuration]
 * and [maxSpeechDuration].
 */
data class VadParameters(
    val profile: VadProfile,
    val threshold: Float,
    val minSilenceDuration: Float,
    val maxSpeechDuration: Float,
) {
    companion object {
        /**
         * The offline profile. Its numbers are fixed and not taken from [AppSettings].
         */
        val FILE = VadParameters(
            profile = VadProfile.FILE,
            threshold = 0.3f,
            minSilenceDuration = 0.7f,
            maxSpeechDuration = 20.0f,
        )

        /**
         * As an expression on the enum, this when must cover every profile, so a new profile needs
         * a branch here.
         */
        fun of(profile: VadProfile, settings: AppSettings): VadParameters = when (profile) {
            // Built on each call from the settings passed in.
            VadProfile.LIVE -> VadParameters(
                profile = VadProfile.LIVE,
                threshold = settings.vadThreshold,
                minSilenceDuration = settings.vadMinSilenceDuration,
                maxSpeechDuration = settings.vadMaxSpeechDuration,
            )
            // Ignores settings and returns the same shared FILE instance.
            VadProfile.FILE -> FILE
        }
    }
}
