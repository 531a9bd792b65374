package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.SpeechModelId

// The run was stopped before the model was loaded.
class StoppedBeforeModelException(val model: SpeechModelId) : Exception("Stop came before ${model.id} was in")
