package com.lansavio.domain.usecase.stt

import com.lansavio.domain.model.SpeechModelId

/**
 * One offer to transcribe with a given model.
 *
 * An option carries both the model and the situation it was drawn for:
 * whether it produces a first transcript or a rerun, and what it changes.
 */
data class TranscribeOption(
    val model: SpeechModelId,
    val readiness: ModelReadiness,
    /** Estimated transcription time in milliseconds. */
    val estimatedMs: Long,
    /** Whether this offer produces a first transcript rather than a rerun. */
    val madeTranscript: Boolean,
    /** Whether this offer transcribes in a different language. */
    val changesLanguage: Boolean = false,
    /** Whether this offer replaces an existing transcript of the same audio. */
    val makesTextAgain: Boolean = false,
)
