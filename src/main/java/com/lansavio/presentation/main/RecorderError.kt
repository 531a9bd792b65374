package com.lansavio.presentation.main

/**
 * Errors the recorder reports. [recordingBlocked] tells whether the error keeps a new recording from starting.
 *
 * The first three are about the device's speech model and block recording.
 */
enum class RecorderError(val recordingBlocked: Boolean) {
    /** This device's recorder has no speech model set up. */
    SpeechModelMissing(recordingBlocked = true),

    /** A model was set up but cannot be used. */
    SpeechModelDamaged(recordingBlocked = true),

    /** The stored speech model failed. */
    SpeechModelFailed(recordingBlocked = true),

    /** The service refused the session. */
    ServiceRefused(recordingBlocked = false),

    /** Transcription failed. */
    TranscriptionFailed(recordingBlocked = false),
}
