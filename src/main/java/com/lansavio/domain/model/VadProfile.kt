package com.lansavio.domain.model

/**
 * Which voice-activity-detection parameter set the pipeline uses; [VadParameters] resolves each
 * profile to concrete numbers.
 */
enum class VadProfile {
    /** The live capture, with parameters taken from the app settings. */
    LIVE,

    /** The offline file transcription, with fixed parameters. */
    FILE,
}
