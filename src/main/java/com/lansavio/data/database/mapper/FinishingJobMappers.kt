/*
 * Converts a stored finishing-job row into the domain job, turning its stored state and next-step
 * names back into enum values.
 */
package com.lansavio.data.database.mapper

import com.lansavio.data.database.entity.FinishingJobEntity
import com.lansavio.domain.finish.FinishingJob
import com.lansavio.domain.finish.FinishingJobState
import com.lansavio.domain.usecase.finish.FinishStep

/**
 * A state name that matches no FinishingJobState falls back to CAPTURING, while a missing or
 * unmatched next-step name becomes null rather than failing the read.
 */
fun FinishingJobEntity.toDomain(): FinishingJob = FinishingJob(
    sessionId = sessionId,
    state = FinishingJobState.entries.firstOrNull { it.name == state }
        ?: FinishingJobState.CAPTURING,
    nextStep = nextStep?.let { name -> FinishStep.entries.firstOrNull { it.name == name } },
    attempts = attempts,
    owner = owner,
    recognizerFailed = recognizerFailed,
    recovered = recovered,
    waitsForRecording = waitsForRecording,
    queuedAt = queuedAt,
    createdAt = createdAt,
    redo = redo,
)
