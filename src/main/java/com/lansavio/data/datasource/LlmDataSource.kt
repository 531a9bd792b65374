package com.lansavio.data.datasource

import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.repository.Sampling
import kotlinx.coroutines.flow.Flow

/**
 * Data source interface for LLM inference.
 */
interface LlmDataSource {

    /**
     * The completion arrives as a Flow of strings, bounded by [maxTokens]; [grammar] is optional
     * and null by default.
     */
    fun sendPrompt(prompt: String, maxTokens: Int, grammar: OutputGrammar? = null): Flow<String>

    /**
     * @param nThreadsHint thread count hint for the engine; `-1` leaves it to the library default.
     */
    suspend fun loadModel(
        modelPath: String,
        systemPrompt: String? = null,
        nThreadsHint: Int = -1
    ): Result<Unit>

    /**
     * The settings the engine used at load time, formatted for the device log. Null by default.
     */
    fun getLoadSettings(): String? = null

    /**
     * A failure comes back in the returned Result.
     */
    suspend fun updateSystemPrompt(systemPrompt: String): Result<Unit>

    /** Applies [sampling] to subsequent completions. No-op by default. */
    suspend fun useSampling(sampling: Sampling) {}

    /** Drops any cached prompt state. No-op by default. */
    suspend fun forgetPromptCache() {}

    /**
     * Suspends, so callers must call it from a coroutine.
     */
    suspend fun cleanup()
}
