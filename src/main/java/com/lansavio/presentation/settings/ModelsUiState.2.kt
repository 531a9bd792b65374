package com.lansavio.presentation.settings

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.SpeechModelId

/** Drops [model] from the after-stop transcription pick if that pick names it. */
fun AppSettings.withoutSpeechModel(model: SpeechModelId): AppSettings =
    if (transcribeAfterStop == model) copy(transcribeAfterStop = null) else this
