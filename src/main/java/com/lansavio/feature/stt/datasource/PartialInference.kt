/*
 * Runs one partial decode on a snapshot of captured audio and records its time and whether text
 * came out. Any text goes to evidence and is emitted as an incomplete RecognitionResult. The
 * caller's busy flag is reset in the outer finally, so an empty or failed decode still frees the
 * next partial run.
 */
package com.lansavio.feature.stt.datasource

import android.util.Log

import com.lansavio.data.datasource.RecognitionResult

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Run one partial inference over [audioSnapshot] and emit its text, if any.
 *
 * [isPartialInferenceBusy] is always cleared when this finishes, whether it
 * produced text, nothing, or failed.
 */
internal suspend fun SpeechRecognition.partialInference(
    audioSnapshot: FloatArray,
    emit: suspend (RecognitionResult) -> Unit,
    snapshotNewSamples: Int,
    isPartialInferenceBusy: AtomicBoolean
) {
    try {
        val inferenceStart = clock()
        try {
            // Undecodable audio is still recorded as a timed inference without text, and this
            // early return still passes through the outer finally.
            if (!decodable(audioSnapshot)) {
                metrics?.recordInference(clock() - inferenceStart, hadText = false)
                return
            }
            val text = decodePartial(audioSnapshot)
            val inferenceMs = clock() - inferenceStart
            metrics?.recordInference(inferenceMs, hadText = text != null)
            if (text != null) {
                evidence?.givingOut(text)
                emit(RecognitionResult(text = text, isComplete = false))
                Log.d("SherpaOnnxDataSource", "Partial result (${inferenceMs}ms, ${snapshotNewSamples} new samples): ${text.length} chars")
            }
        } catch (e: Exception) {
            Log.e("SherpaOnnxDataSource", "ASR partial inference failed", e)
            metrics?.recordInference(clock() - inferenceStart, hadText = false)
        }
    } finally {
        isPartialInferenceBusy.set(false)
    }
}
