package com.lansavio.domain.repository

import com.lansavio.domain.model.SpeechModelId

/** Existence and size of an installed speech-model asset. */
interface SpeechModelRepository {
    /**
     * Suspending, unlike sizeBytes, so it must be called from a coroutine.
     */
    suspend fun isInstalled(model: SpeechModelId): Boolean
    /** Payload size in bytes. */
    fun sizeBytes(model: SpeechModelId): Long
}
