/*
 * Counts one capture's microphone reads, VAD windows, speech segments and decodes, and prints them
 * as one log line. The record methods and toString lock the same instance, so each line shows
 * counts taken together. The thread fields and the two public counters are volatile and can be
 * read without that lock.
 */
package com.lansavio.feature.stt.datasource

import android.util.Log

/** Counters of one capture: microphone reads, VAD windows and decodes, and the threads they ran on. */
class AudioMetrics {
    @Volatile var recordingThreadId = 0L
    @Volatile var recordingThreadName = ""
    @Volatile var processingThreadId = 0L
    @Volatile var processingThreadName = ""

    @Volatile var totalAudioReads = 0
        private set
    @Volatile var totalSamplesRead = 0L
        private set
    private var failedReads = 0
    private var readLatencyMs = 0L
    private var vadWindows = 0
    private var vadFailures = 0
    private var speechSegments = 0
    private var inferences = 0
    private var inferencesWithText = 0
    private var inferenceMs = 0L

    /**
     * This is the mean latency over all reads, failed ones included, because every read adds its
     * latency. It is 0.0 before the first read, which avoids dividing by zero.
     */
    val avgReadLatencyMs: Double
        get() = if (totalAudioReads == 0) 0.0 else readLatencyMs.toDouble() / totalAudioReads

    @Synchronized
    fun recordAudioRead(read: Int, latency: Long, ok: Boolean) {
        totalAudioReads++
        readLatencyMs += latency
        if (ok) totalSamplesRead += read else failedReads++
    }

    @Synchronized
    fun recordVadProcessing(ok: Boolean) {
        vadWindows++
        if (!ok) vadFailures++
    }

    @Synchronized
    fun recordSpeechSegment() {
        speechSegments++
    }

    @Synchronized
    fun recordInference(latency: Long, hadText: Boolean) {
        inferences++
        inferenceMs += latency
        if (hadText) inferencesWithText++
    }

    /**
     * The audio length assumes 16 samples per millisecond: 32000 samples read shows as 2000 ms.
     */
    @Synchronized
    override fun toString() =
        "reads=$totalAudioReads (failed $failedReads), audio=${totalSamplesRead / 16} ms, " +
            "avgReadLatency=${"%.1f".format(avgReadLatencyMs)} ms, vad=$vadWindows windows (failed $vadFailures), " +
            "speech=$speechSegments, inferences=$inferences (with text $inferencesWithText, $inferenceMs ms), " +
            "threads=$recordingThreadName/$processingThreadName"

    companion object {
        fun logReport(metrics: AudioMetrics) {
            Log.i("SherpaOnnxDataSource", "Audio metrics: $metrics")
        }
    }
}
