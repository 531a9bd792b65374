package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.lansavio.domain.model.SpeechModelId

/** The live recognizer for [model]. */
suspend fun liveRecognizerOf(
    source: SherpaOnnxDataSource,
    model: SpeechModelId,
): OfflineRecognizer = source.liveRecognizer.get(model)
