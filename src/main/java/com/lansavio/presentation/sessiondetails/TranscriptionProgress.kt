package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.SpeechModelId

/**
 * Progress of an on-device re-read: which model is running, how far along it is, and whether Stop
 * has been pressed.
 */
data class TranscriptionProgress(
    val model: SpeechModelId = SpeechModelId.LIVE,
    val fraction: Float = 0f,
    val stopping: Boolean = false,
)
