package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.Vad

/** Releases a VAD's native resources. */
object VadRelease : (Vad) -> Unit {
    /**
     * Lets the release step be passed wherever a (Vad) -> Unit is expected.
     */
    override fun invoke(vad: Vad) = vad.release()
}
