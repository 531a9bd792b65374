package com.lansavio.domain.finish

import com.lansavio.domain.usecase.finish.FinishStep

/**
 * The stored record of one session's finishing job: its state, its next step, the attempts made so
 * far and its owner; redo defaults to false.
 */
data class FinishingJob(
    val sessionId: String,
    val state: FinishingJobState,
    val nextStep: FinishStep?,
    val attempts: Int,
    val owner: String,
    val recognizerFailed: Boolean,
    val recovered: Boolean,
    val waitsForRecording: Boolean,
    val queuedAt: Long?,
    val createdAt: Long,
    val redo: Boolean = false,
)
