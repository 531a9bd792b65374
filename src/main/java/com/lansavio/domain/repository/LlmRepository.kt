package com.lansavio.domain.repository

import com.lansavio.domain.model.ThermalThrottle

import kotlinx.coroutines.flow.Flow

/**
 * Domain interface for the on-device language model.
 */
interface LlmRepository {
    /**
     * Prepares the backend and loads [modelPath].
     *
     * @param loadImmediately Load at initialize time (default true).
     *                        Pass false to defer loading until generation.
     */
    suspend fun initialize(modelPath: String, systemPrompt: String? = null, loadImmediately: Boolean = true): Result<Unit>

    /** Updates the system instruction. */
    suspend fun updateSystemPrompt(systemPrompt: String): Result<Unit>

    /** Reloads the current model into memory. */
    suspend fun reloadModel(): Result<Unit>

    /** Releases the model and its resources. */
    suspend fun cleanup()

    /** Drops the prompt cache. A no-op by default. */
    fun forgetPromptCache() {}

    /** Drops the loaded model. A no-op by default. */
    suspend fun forgetModel() {}

    /** Whether the model is loaded in memory. */
    fun isModelInMemory(): Boolean = false

    /** Whether the switched-to model is loaded in memory. */
    fun isSwitchedModelInMemory(): Boolean = false

    /**
     * Streams back the model's response for [text] against [systemPrompt].
     *
     * A non-null [grammar] constrains decoding so the response can only take the grammar's
     * shape.
     */
    fun generateInsight(
        text: String,
        systemPrompt: String? = null,
        maxTokens: Int = 512,
        grammar: OutputGrammar? = null,
    ): Flow<String>

    /**
     * [text] again, with [lead] placed before it when [lead] is not blank.
     */
    fun generateInsight(
        text: String,
        systemPrompt: String?,
        maxTokens: Int,
        grammar: OutputGrammar?,
        lead: String?,
    ): Flow<String> {
        // A null, empty or whitespace-only lead leaves the prompt as just [text]; otherwise a
        // blank line separates them, so lead "Q" and text "abc" give "Q\n\nabc".
        val prompt = if (lead.isNullOrBlank()) text else "$lead\n\n$text"
        // This delegates to the four-argument overload, so an implementation that overrides only
        // that one still gets the lead prepended.
        return generateInsight(prompt, systemPrompt, maxTokens, grammar)
    }

    /** Whether an input of [inputChars] characters counts as a large context. */
    fun isLargeContext(inputChars: Int): Boolean

    /** Whether memory constraints are in effect. */
    fun isMemoryConstrained(): Boolean

    /**
     * Switches to [modelPath]. The default ignores [extraFreeBytes].
     */
    suspend fun switchModel(modelPath: String, extraFreeBytes: Long): Result<Unit> {
        // This falls back to the one-argument switch, so [extraFreeBytes] has no effect unless an
        // implementation overrides this overload.
        return switchModel(modelPath)
    }

    /**
     * Every implementation must provide this, because the two-argument overload routes here by
     * default.
     */
    suspend fun switchModel(modelPath: String): Result<Unit>

    /** Whether a generation is already in flight. */
    fun isGenerating(): Boolean

    /** Checks the memory constraint and caches the result. */
    suspend fun checkAndCacheMemoryConstraint()

    /** Records an inference of [inputChars] characters run under a memory constraint. */
    suspend fun recordConstrainedInference(inputChars: Int)

    /** Observes the device's current thermal pressure. */
    val thermalThrottleFlow: Flow<ThermalThrottle>

    /** Marks the start of an interactive stretch of generation. */
    fun beginInference()

    /** Marks the end of an interactive stretch of generation. */
    fun endInference()

    /** Switches generation to a conservative thread configuration. */
    fun useConservativeThreads()
}
