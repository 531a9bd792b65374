/*
 * Builds a sherpa-onnx voice activity detector from one fixed model type and overwrites its Silero
 * silence, speech-length and threshold settings with the given VadParameters. It logs the values
 * used, and each call returns a new Vad.
 */
package com.lansavio.ui

import android.content.res.AssetManager
import android.util.Log
import com.lansavio.domain.model.VadParameters

object SimulateStreamingAsr {
    private const val TAG = "Lansavio"

    fun createVad(assetManager: AssetManager?, parameters: VadParameters): com.k2fsa.sherpa.onnx.Vad {
        // The type is hard-coded, so the parameters can change only the tuning values and never
        // which model config is loaded.
        val type = 0
        Log.i(TAG, "Select VAD model type $type")
        val config = com.k2fsa.sherpa.onnx.getVadModelConfig(type)

        // The !! throws if getVadModelConfig returns null for this type. Only these three Silero
        // fields are overwritten, and the rest of the returned config is left as it was.
        config!!.sileroVadModelConfig.minSilenceDuration = parameters.minSilenceDuration
        config.sileroVadModelConfig.maxSpeechDuration = parameters.maxSpeechDuration
        config.sileroVadModelConfig.threshold = parameters.threshold

        val vad = com.k2fsa.sherpa.onnx.Vad(
            assetManager = assetManager,
            config = config
        )
        Log.i(
            TAG,
            "sherpa-onnx vad initialized for ${parameters.profile}: " +
                "minSilence=${parameters.minSilenceDuration}s, " +
                "maxSpeech=${parameters.maxSpeechDuration}s, " +
                "threshold=${parameters.threshold}"
        )
        return vad
    }
}
