package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileSpec

/** One file of a speech archive, with optional metadata and token count. */
data class SpeechModelFile(
    override val spec: ModelFileSpec,
    override val url: String,
    override val sha256: String,
    val metadata: Map<String, String> = emptyMap(),
    val tokens: Int? = null,
) : PinnedModelFile
