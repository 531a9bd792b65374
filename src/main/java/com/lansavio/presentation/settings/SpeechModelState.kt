package com.lansavio.presentation.settings

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.SpeechModelStatus

/** One model with its current state. */
data class SpeechModelState(
    val model: SpeechModelId,
    val status: SpeechModelStatus,
)
