package com.lansavio.domain.settings

import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId

/** the facts decided what goes on and the model choices already made */
data class ModelSettingsFacts(
    val aiNotesOn: Boolean,
    val chosenAi: LlmModelVariant,
    val finishingModelOn: Boolean,
    val betterTranscript: SpeechModelId?,
    val malayalamChosen: Boolean,
)
