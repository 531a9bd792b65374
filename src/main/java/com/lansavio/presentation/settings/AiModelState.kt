package com.lansavio.presentation.settings

import com.lansavio.domain.model.AiModelStatus
import com.lansavio.domain.model.LlmModelVariant

/** One model file's state for the Settings overview. */
data class AiModelState(
    val variant: LlmModelVariant,
    val status: AiModelStatus,
)
