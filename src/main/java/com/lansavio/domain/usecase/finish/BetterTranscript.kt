package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.SpeechModelId

/**
 * Why the better transcription did or didn't run.
 */
sealed interface BetterTranscript {
    /** A finished note now carries the better transcript. */
    data class Replaced(val model: SpeechModelId) : BetterTranscript

    /** [model] may be null; [reason] says why the run was skipped. */
    data class Skipped(val model: SpeechModelId?, val reason: Reason) : BetterTranscript

    /** The better model was picked and started, but the run failed. */
    data class Failed(val model: SpeechModelId, val cause: Throwable) : BetterTranscript

    /**
     * Carried only by Skipped; a Replaced or Failed result has no reason. Because Skipped's model
     * is nullable, a reason does not imply that a model was picked.
     */
    enum class Reason {
        /** The switch is off. */
        Off,
        /** Nothing worth escalating to is installed. */
        NotInstalled,
        /** No saved audio — nothing to read. */
        NoAudio,
        WrongLanguage,
        /** A newer recording took over before this one's better
         *  transcript finished. */
        NewerRecorder,
        /** The recording is too long for the better model. */
        TooLong,
        /** An AI model is loaded in RAM. */
        AiModelLoaded,
        NotEnoughMemory,
        NoSpeech,
        /** The owner stopped the escalation. */
        SkippedByOwner,
        LeftMalayalam,
    }
}
