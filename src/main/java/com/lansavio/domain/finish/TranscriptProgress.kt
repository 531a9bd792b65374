package com.lansavio.domain.finish

import com.lansavio.domain.model.SpeechModelId

/**
 * Transcription progress: the model in use, the fraction done, and whether
 * the transcription is being skipped.
 */
data class TranscriptProgress(
    val model: SpeechModelId,
    val fraction: Float = 0f,
    val skipping: Boolean = false,
)
