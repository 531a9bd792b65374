/*
 * Runs live recognition over the captured samples, in the coroutine that calls it. It first hints
 * performance to the engine, then builds a SpeechRecognition that decodes partials without a speed
 * and final results at the set speed. It sends each result through EmitResult, which also marks
 * speech spans in the capture's audio writer.
 */
package com.lansavio.feature.stt.datasource

import android.util.Log

import com.lansavio.data.datasource.RecognitionResult

import kotlinx.coroutines.CoroutineScope

internal class RecognizeSamples(
        private val speech: LiveSpeech,
        private val metrics: AudioMetrics?,
        private val detector: VoiceDetector,
        private val capture: LiveCapture,
        private val modelSwitch: ModelSwitch,
        private val speed: DecodeSpeed,
        private val emit: suspend (RecognitionResult) -> Unit,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            speech.hintPerformance()
            // This reads whichever thread runs the coroutine, so the metrics name the thread that
            // processes the audio.
            val thread = Thread.currentThread()
            // Record the processing thread in the metrics
            metrics?.processingThreadId = thread.id
            metrics?.processingThreadName = thread.name
            Log.i("SherpaOnnxDataSource", "Processing thread: ${thread.name} (${thread.id})")

            // Metrics may be null, and then every metrics step is skipped; the report below is
            // logged only after run returns.
            SpeechRecognition(
                detector = detector, decode = DecodeSamples(speech),
                partials = true,
                strict = false, metrics = metrics,
                decodeFinal = DecodeSamplesAtSpeed(speech, speed),
                evidence = capture.evidence, modelSwitch = modelSwitch,
            ).run(capture.samples, EmitResult(emit, capture))

            Log.i("SherpaOnnxDataSource", "Processing completed, generating metrics report")
            metrics?.let { AudioMetrics.logReport(it) }
        }
    }
