package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.Vad
import com.lansavio.domain.model.VadParameters

// Builds the voice activity detector from its parameters.
fun interface VadFactory {
    /**
     * A fun interface, so a lambda can serve as the factory.
     */
    fun create(parameters: VadParameters): Vad
}
