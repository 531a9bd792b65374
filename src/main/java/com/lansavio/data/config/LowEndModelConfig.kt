/*
 * Builds the lower-memory model configuration, which differs from the default in its download
 * location, filename and size check, because its GGUF spec sets only a minimum size.
 */
package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec

/**
 * Lower-memory model: gemma-3-1b-it IQ4_NL GGUF.
 */
object LowEndModelConfig {
    private const val LLM_URL =
        "https://huggingface.co/unsloth/gemma-3-1b-it-GGUF/resolve/main/gemma-3-1b-it-IQ4_NL.gguf?download=true"
    private const val LLM_FILENAME = "gemma-3-1b-it-IQ4_NL.gguf"
    
    /**
     * The minimum is MIN_LLM_BYTES, 100,000,000 bytes, declared next to modelConfigForVariant; no
     * exact size is given.
     */
    val INSTANCE = ModelConfig(
        llmUrl = LLM_URL,
        llmFilename = LLM_FILENAME,
        llmSpec = ModelFileSpec(
            name = LLM_FILENAME,
            format = ModelFileFormat.Gguf,
            minBytes = MIN_LLM_BYTES,
        )
    )
}
