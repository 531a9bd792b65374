package com.lansavio.ui.debug

import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import kotlinx.coroutines.flow.Flow

/**
 * The memtest's model side, on the phone. The repositories are injected, so the
 * engine only drives the model through them.
 *
 * The copy prompt wants no memories: the same prompt every time is what lets
 * runs be measured against each other.
 */
class AppMemtestEngine(
    private val llm: LlmRepository,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    // Wraps each load; by default it just runs it.
    private val withVariant: suspend (suspend () -> String?) -> String? = { it() },
    private val livePath: suspend () -> String?,
) : DebugMemtest.Engine {

    // Returns null on success, otherwise a short reason.
    override suspend fun load(model: DebugMemtest.Model): String? {
        val path = livePath()
            ?: return "no live model on the phone"
        // Swap cleanly -- at most one model in memory.
        if (llm.isModelInMemory()) llm.cleanup()
        return when (model) {
            DebugMemtest.Model.LIVE -> {
                withVariant {
                    llm.initialize(
                        path,
                        "You copy lists. Write the steps of the list again in their order, one per line, with the same words and numbers.",
                        loadImmediately = true,
                    ).exceptionOrNull()?.let { "the live model didn't load (${it.javaClass.simpleName})" }
                }
            }
            DebugMemtest.Model.E2B -> {
                // Register the live path first, then switch to the finishing model.
                llm.initialize(
                    path,
                    "You copy lists. Write the steps of the list again in their order, one per line, with the same words and numbers.",
                    loadImmediately = false,
                ).exceptionOrNull()?.let {
                    // If registration fails, this returns before withVariant, so the wrapper never
                    // runs.
                    return "the live model couldn't be registered (${it.javaClass.simpleName})"
                }
                withVariant {
                    // Only Switched counts as loaded. Live is reported as a failure because this
                    // run asked for the finishing model. FellBack reports its cause, or the
                    // cause's type when there is no message.
                    when (val reg = loadFinishingModel()) {
                        is FinishingModel.FellBack -> reg.cause.message ?: reg.cause.javaClass.simpleName
                        FinishingModel.Switched -> null
                        FinishingModel.Live -> "Gemma 4 E2B is switched off or not on the phone"
                    }
                }
            }
        }
    }

    // This uses the same copy prompt as load, so every run is answered the same way. Output is
    // capped at 200 tokens.
    override fun answer(): Flow<String> = llm.generateInsight(
        DebugMemtest.PROMPT,
        "You copy lists. Write the steps of the list again in their order, one per line, with the same words and numbers.",
        maxTokens = 200,
    )

    // cleanup runs before forgetModel.
    override suspend fun unload() {
        llm.cleanup()
        llm.forgetModel()
    }
}
