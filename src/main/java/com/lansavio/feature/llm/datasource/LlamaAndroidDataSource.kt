/*
 * Adapts the aichat InferenceEngine to LlmDataSource, mapping grammars and sampling onto engine
 * calls. A model load wraps the pacing's PacedAiLoad in Paced, hands it to the engine, then sets
 * any system prompt. Paced records whether a weight copy declined a tensor, so a failed load can
 * be reported as a paced stop instead of the engine's own error. Cancellation is rethrown rather
 * than turned into a failed Result.
 */
package com.lansavio.feature.llm.datasource

import com.belbelio.aichat.InferenceEngine
import com.lansavio.data.datasource.LlmDataSource
import com.lansavio.data.monitor.AiModelLoadPacing
import com.lansavio.data.monitor.PacedAiLoad
import com.lansavio.data.monitor.PacedLoadStoppedException
import com.lansavio.domain.repository.OutputGrammar
import com.lansavio.domain.repository.Sampling
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow

/**
 * Sampling has no repeat-penalty field, so every setSampling call passes this constant.
 */
private const val REPEAT_PENALTY_OFF = 1.0f

fun OutputGrammar.toEngineGrammar(): InferenceEngine.Grammar = when (this) {
    is OutputGrammar.Gbnf -> InferenceEngine.Grammar.Gbnf(text)
    is OutputGrammar.JsonSchema -> InferenceEngine.Grammar.JsonSchema(schema)
}

/**
 * [LlmDataSource] over the aichat [InferenceEngine]; each load is paced by [pacing].
 */
class LlamaAndroidDataSource(
    private val engine: InferenceEngine,
    private val pacing: AiModelLoadPacing,
) : LlmDataSource {

    override fun sendPrompt(prompt: String, maxTokens: Int, grammar: OutputGrammar?): Flow<String> =
        engine.sendUserPrompt(prompt, maxTokens, grammar?.toEngineGrammar())

    override suspend fun loadModel(modelPath: String, systemPrompt: String?, nThreadsHint: Int): Result<Unit> {
        // A new Paced for each load, so gaveUp reflects only this load's weight copies.
        val paced = Paced(pacing.aiLoad(File(modelPath)))
        // The system prompt is set inside the same attempt, so its failure is also returned as a
        // failed Result.
        val result = attempt {
            engine.loadModel(modelPath, nThreadsHint, paced)
            systemPrompt?.let { engine.setSystemPrompt(it) }
        }
        // A weight copy that gave up waiting for memory is what stopped the load.
        if (result.isFailure && paced.gaveUp) {
            // The engine's exception stays attached as the cause.
            return Result.failure(
                PacedLoadStoppedException(
                    "The load of ${File(modelPath).name} was stopped: MemFree stayed under the floor while its weights were copied",
                    result.exceptionOrNull(),
                ),
            )
        }
        return result
    }

    override fun getLoadSettings(): String? = engine.loadSettings

    override suspend fun updateSystemPrompt(systemPrompt: String): Result<Unit> =
        attempt { engine.setSystemPrompt(systemPrompt) }

    override suspend fun useSampling(sampling: Sampling) =
        engine.setSampling(sampling.temperature, sampling.topK, sampling.topP, sampling.minP, REPEAT_PENALTY_OFF)

    override suspend fun forgetPromptCache() {
        engine.forgetPromptCache()
    }

    override suspend fun cleanup() = engine.cleanUp()

    /** A failure comes back as a Result; a cancellation is thrown on. */
    private suspend fun attempt(block: suspend () -> Unit): Result<Unit> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        // This catch must come before the Exception catch, which would otherwise swallow
        // cancellation into a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    private class Paced(private val load: PacedAiLoad) : InferenceEngine.LoadPacing {
        /**
         * Written from the weight-copy callback and read after engine.loadModel returns; it is
         * never reset.
         */
        var gaveUp = false

        override suspend fun aroundNativeLoad(
            readIn: List<LongRange>,
            preReadMbPerSecond: Int,
            nativeLoad: suspend () -> Unit,
        ) = load.aroundNativeLoad(readIn, preReadMbPerSecond, nativeLoad)

        override fun weightCopy(mbPerSecond: Int) = object : InferenceEngine.LoadPacing.WeightCopy {
            private val copy = load.weightCopy(mbPerSecond)

            // A false return marks the give-up, and that false still goes back to the engine
            // unchanged.
            override fun beforeTensor(doneBytes: Long) = copy.beforeTensor(doneBytes).also { if (!it) gaveUp = true }

            override fun ended() = copy.ended()
        }
    }
}
