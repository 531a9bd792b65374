/*
 * Builds one ModelConfig for a Q8_0 GGUF model file.
 */
package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec

/**
 * Qwen3.5 Q8_0 GGUF. Only a minimum size is set.
 */
object Qwen35ModelConfig {
    private const val LLM_FILENAME = "Qwen3.5-Q8_0.gguf"
    /**
     * The file name is part of the address, so the download and the spec always refer to the same
     * name.
     */
    private const val LLM_URL =
        "https://huggingface.co/Qwen/Qwen3.5-GGUF/resolve/main/$LLM_FILENAME?download=true"

    val INSTANCE = ModelConfig(
        llmUrl = LLM_URL,
        llmFilename = LLM_FILENAME,
        llmSpec = ModelFileSpec(name = LLM_FILENAME, format = ModelFileFormat.Gguf, minBytes = MIN_LLM_BYTES),
    )
}
