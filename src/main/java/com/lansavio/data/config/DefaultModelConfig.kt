/*
 * Builds the default model configuration: where to download the model, the filename to store it
 * under, and a GGUF spec pinned to an exact byte count.
 */
package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec

/**
 * Default model: gemma-3-1b-it Q8_0 GGUF (~1.07 GB).
 */
object DefaultModelConfig {
    private const val LLM_URL =
        "https://huggingface.co/ggml-org/gemma-3-1b-it-GGUF/resolve/main/gemma-3-1b-it-Q8_0.gguf?download=true"
    private const val LLM_FILENAME = "gemma-3-1b-it-Q8_0.gguf"
    
    /**
     * This spec gives an exact byte size, where the lower-memory configuration gives only a
     * minimum.
     */
    val INSTANCE = ModelConfig(
        llmUrl = LLM_URL,
        llmFilename = LLM_FILENAME,
        llmSpec = ModelFileSpec(
            name = LLM_FILENAME,
            format = ModelFileFormat.Gguf,
            bytes = 1_069_306_368L,
        )
    )
}
