package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec

/**
 * Finishing model: Gemma 4 E2B Q4_0 GGUF. Only a minimum size is set.
 */
object Gemma4E2bModelConfig {
    private const val LLM_FILENAME = "gemma-4-E2B_q4_0-it.gguf"
    private const val LLM_URL =
        "https://huggingface.co/ggml-org/gemma-4-E2B-it-GGUF/resolve/main/$LLM_FILENAME?download=true"

    val INSTANCE = ModelConfig(
        llmUrl = LLM_URL,
        llmFilename = LLM_FILENAME,
        llmSpec = ModelFileSpec(name = LLM_FILENAME, format = ModelFileFormat.Gguf, minBytes = MIN_LLM_BYTES),
    )
}
