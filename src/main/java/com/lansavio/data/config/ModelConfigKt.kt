/*
 * Maps each LLM variant to its model configuration and holds the shared minimum file size; the
 * JvmName keeps the Java-facing class name as ModelConfigKt.
 */
@file:JvmName("ModelConfigKt")

package com.lansavio.data.config

import com.lansavio.domain.model.LlmModelVariant

// Smallest size accepted for a downloaded LLM file.
const val MIN_LLM_BYTES                  = 100_000_000L

fun modelConfigForVariant(variant: LlmModelVariant): ModelConfig {
    val src = ModelSource
    // As an expression, this when must cover every variant or it will not compile; whichever
    // config it picks then passes through ModelSource.llm.
    return when (variant) {
        LlmModelVariant.Q8_0             -> DefaultModelConfig.INSTANCE
        LlmModelVariant.IQ4_NL           -> LowEndModelConfig.INSTANCE
        LlmModelVariant.QWEN3_5_Q8_0     -> Qwen35ModelConfig.INSTANCE
        LlmModelVariant.GEMMA4_E2B_Q4_0  -> Gemma4E2bModelConfig.INSTANCE
        LlmModelVariant.QWEN3_8B_Q4      -> Qwen3_8bModelConfig.INSTANCE
    }.let { src.llm(it) }
}
