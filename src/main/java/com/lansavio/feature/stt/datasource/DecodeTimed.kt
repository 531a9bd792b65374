/*
 * Decodes one audio buffer and reports the elapsed nanoseconds and sample count to a DecodeSpeed.
 */
package com.lansavio.feature.stt.datasource

import com.k2fsa.sherpa.onnx.OfflineRecognizer

/** Decodes one utterance and records its decode time in [speed]. */
internal suspend fun decodeTimed(
    speed: DecodeSpeed,
    source: SherpaOnnxDataSource,
    recognizer: OfflineRecognizer,
    streamLanguage: String,
    audio: FloatArray,
): String {
    val samples = audio.size
    // The timer covers only decodeWith, so recording the speed and noting CPUs stay outside the
    // measured time.
    val ns = System.nanoTime()
    val text = source.decodeWith(recognizer, audio, streamLanguage)
    speed.record(System.nanoTime() - ns, samples)
    speed.noteCpus()
    return text
}
