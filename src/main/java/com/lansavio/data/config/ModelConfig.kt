package com.lansavio.data.config

import com.lansavio.domain.modelfile.ModelFileSpec

// ── Mobile S.A.T.O.R.I. Multi-Model ────────────────────────────────────────────────
data class ModelConfig(
    val llmUrl: String,
    val llmFilename: String,
    val llmSpec: ModelFileSpec,
)
