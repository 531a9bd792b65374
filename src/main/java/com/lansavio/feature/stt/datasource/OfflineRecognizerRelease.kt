/*
 * Wraps OfflineRecognizer.release in a singleton usable wherever an (OfflineRecognizer) -> Unit
 * function is expected.
 */
package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.OfflineRecognizer

/** Releases a recognizer's native resources. */
object OfflineRecognizerRelease : (OfflineRecognizer) -> Unit {
    override fun invoke(recognizer: OfflineRecognizer) = recognizer.release()
}
