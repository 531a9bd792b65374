package com.lansavio.domain.repository

import kotlinx.coroutines.flow.Flow

/**
 * Resolves the on-device model that polishes rough recognition output.
 */
interface FinishingModelRepository {
    /**
     * This is a stream, unlike [enabledModelPath], which is a one-shot suspend read.
     */
    fun observeEnabled(): Flow<Boolean>
    suspend fun setEnabled(enabled: Boolean)
    /**
     * Absolute path to the enabled model file, or null when there is none.
     */
    suspend fun enabledModelPath(): String?

    /**
     * Every enabled model path, best first. By default just [enabledModelPath], if any.
     */
    suspend fun enabledModelPaths(): List<String> = listOfNotNull(enabledModelPath())
}
