package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileFormat
import com.lansavio.domain.modelfile.ModelFileSpec

/** The Qwen3-8B Q4_K_M model configuration. */
object Qwen3_8bModelConfig {
    /** The model file. */
    const val LLM_FILENAME = "Qwen3-8B-Q4_K_M.gguf"

    /** The download URL of [LLM_FILENAME]. */
    const val LLM_URL =
        "https://huggingface.co/Qwen/Qwen3-8B-GGUF/resolve/" +
            "main/$LLM_FILENAME"

    /**
     * The pinned 5,027,783,488-byte size (about 4.7 GiB) has to match whatever LLM_URL serves from
     * the main branch.
     */
    val INSTANCE =
        ModelConfig(
            llmUrl = LLM_URL,
            llmFilename = LLM_FILENAME,
            llmSpec = ModelFileSpec(LLM_FILENAME, ModelFileFormat.Gguf, 5_027_783_488L),
        )
}
