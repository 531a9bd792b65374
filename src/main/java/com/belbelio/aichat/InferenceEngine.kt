package com.belbelio.aichat

import kotlinx.coroutines.flow.Flow

/**
 * The on-device language model: one model loaded at a time, a system prompt kept ahead of every
 * user prompt, and completions streamed token by token.
 */
interface InferenceEngine {

    /** A shape the completion must keep to. */
    sealed interface Grammar {
        /** A GBNF grammar, whose `root` rule the whole completion matches. */
        data class Gbnf(val text: String) : Grammar

        /** A JSON schema the completion, a JSON value, satisfies. */
        data class JsonSchema(val schema: String) : Grammar
    }

    /**
     * Paces a load: [aroundNativeLoad] runs the native load after reading in [readIn] of the file
     * at [preReadMbPerSecond] (0 reads nothing in), and the weight copy asks [weightCopy]'s
     * answer before each tensor it copies.
     */
    interface LoadPacing {
        suspend fun aroundNativeLoad(readIn: List<LongRange>, preReadMbPerSecond: Int, nativeLoad: suspend () -> Unit)

        fun weightCopy(mbPerSecond: Int): WeightCopy

        interface WeightCopy {
            /** Before a tensor, with [doneBytes] loaded so far; false stops the load. */
            fun beforeTensor(doneBytes: Long): Boolean

            fun ended()
        }
    }

    /** The load line of the model last loaded, or null before any load. */
    val loadSettings: String?

    /**
     * Loads the GGUF model at [pathToModel] in place of any loaded one; [nThreads] of -1 leaves
     * the thread count to the library. Throws when the file can't be loaded.
     */
    suspend fun loadModel(pathToModel: String, nThreads: Int = -1, pacing: LoadPacing? = null)

    /** Sets the system prompt every later user prompt follows; a state cached for it is reused. */
    suspend fun setSystemPrompt(systemPrompt: String)

    /**
     * Streams the completion of [message], at most [predictLength] tokens, keeping to [grammar]
     * when given. The flow throws when no model is loaded or the prompt does not fit.
     */
    fun sendUserPrompt(message: String, predictLength: Int, grammar: Grammar? = null): Flow<String>

    /** Sampling of the completions that follow; a [repeatPenalty] of 1 leaves repeats alone. */
    suspend fun setSampling(temperature: Float, topK: Int, topP: Float, minP: Float, repeatPenalty: Float)

    /** Removes every cached system-prompt state; true when all went. */
    suspend fun forgetPromptCache(): Boolean

    /** Unloads the model. */
    suspend fun cleanUp()

    /** Drops the page cache of the file at [path]; true when the kernel took the advice. */
    fun dropCachedPages(path: String): Boolean

    /**
     * For [durationMs] from now, loads in a debuggable app read the debug load properties; 0
     * disarms.
     */
    fun armDebugLoadSettings(durationMs: Long)

    /** Runs [block] with the debug load properties read by the loads inside it. */
    suspend fun <T> withDebugLoadSettings(block: suspend () -> T): T
}
