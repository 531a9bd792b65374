package com.lansavio.domain.usecase.stt

/** Whether a transcription model can run right now — and if not, what holds it back. */
enum class ModelReadiness {
    /** Installed and able to run now. */
    Ready,

    /** Not on the device yet. */
    NotInstalled,

    /** Cannot hear the recording's language. */
    WrongLanguage,

    /** A large model that has to wait while the AI model is loaded. */
    AiModelLoaded,

    /** Free memory is under the model's weight plus the safety margin. */
    NotEnoughMemory,
}
