package com.lansavio.feature.stt.datasource

import android.util.Log
import com.lansavio.data.datasource.RecognitionResult
import com.lansavio.domain.model.AudioSpan
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The inference session of one continuous recording.
 *
 * Samples are read from a channel and fed to [detector] (VAD) in fixed-size
 * windows. Completed VAD segments are decoded with [decodeFinal] and emitted as
 * final lines; utterances that grow past the inference cap are force-split.
 * While speech is open, partial hypotheses may be decoded with [decode] on
 * [partialContext]. Time comes from [clock]; [metrics] and [evidence] are
 * optional observers. Before speech starts, [modelSwitch] may swap the model.
 */
class SpeechRecognition(
    private val detector: VoiceDetector,
    private val decode: suspend (FloatArray) -> String?,
    private val partials: Boolean,
    private val strict: Boolean,
    internal val metrics: AudioMetrics? = null,
    private val decodeFinal: suspend (FloatArray) -> String? = decode,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val partialContext: CoroutineContext = Dispatchers.Default,
    internal val evidence: SpeechEvidence? = null,
    private val modelSwitch: ModelSwitch? = null
) {
    companion object {
        private const val TAG = "SherpaOnnxDataSource"
        // VAD window in samples.
        private const val VAD_WINDOW_SIZE = 512
        // Longest stretch of audio decoded in one pass.
        private const val MAX_INFERENCE_AUDIO_SAMPLES = 480_000 // 30 s @ 16 kHz
        // Audio kept before the point where speech was detected.
        private const val SPEECH_START_LOOKBACK_SAMPLES = 6400 // 400 ms @ 16 kHz
        // Trailing audio kept in the buffer as context after a segment ends or
        // while no speech is going on.
        private const val CONTEXT_CARRY_OVER_SAMPLES = 48_000 // 3 s @ 16 kHz

        // Partial inference triggers: more than 200 ms since the last inference
        // AND at least 1.5 s of new audio (3 s once the open segment reaches
        // LONG_SEGMENT_SAMPLES).
        private const val MIN_INFERENCE_INTERVAL_MS = 200L
        private const val MIN_NEW_AUDIO_SAMPLES = 24_000
        private const val MIN_NEW_AUDIO_SAMPLES_LONG = 48_000

        /** Sample rate of the audio fed into [run]. */
        const val SAMPLE_RATE_HZ = 16000

        // Samples per millisecond at SAMPLE_RATE_HZ.
        private const val SAMPLES_PER_MS = SAMPLE_RATE_HZ / 1000

        /** Shortest clip that is still decoded; shorter clips are dropped. */
        const val MIN_DECODE_MS = 100

        /** [MIN_DECODE_MS] expressed in samples. */
        const val MIN_DECODE_SAMPLES = SAMPLE_RATE_HZ / 1000 * MIN_DECODE_MS

        // Open segment length (8 s) from which the larger partial step applies.
        private const val LONG_SEGMENT_SAMPLES = 128_000

        // New audio required before the next partial decode of an open segment.
        internal fun partialStepSamples(openSegment: Int) : Int {
            // Example: a 5 s open segment (80,000 samples) needs 1.5 s of new audio. From 8 s on,
            // it needs 3 s.
            return if (openSegment < LONG_SEGMENT_SAMPLES) MIN_NEW_AUDIO_SAMPLES else MIN_NEW_AUDIO_SAMPLES_LONG
        }

        /**
         * The absolute sample span of a VAD segment of [size] samples whose
         * speech ended [trailingSilence] samples before [readTo]. The start is
         * clamped at zero and the end never goes past [readTo].
         */
        internal fun segmentSpan(readTo: Long, size: Int, trailingSilence: Int) : Pair<Long, Long> {
            // Example: readTo 160,000, trailingSilence 8,000, size 32,000 gives the span 120,000
            // to 152,000. A segment longer than the audio read starts at 0 and is cut at readTo.
            val start = max(readTo - trailingSilence - size, 0L)
            return start to min(start + size, readTo)
        }
    }

    // Maps a buffer index to the absolute sample position in the stream.
    private fun position(received: Long, buffer: SherpaOnnxDataSource.SampleBuffer, bufferIndex: Int) : Long {
        // The buffer holds only the last buffer.size of the received samples, so index i maps to
        // received - size + i. For example, with 100,000 received and 48,000 buffered, index 0 is
        // sample 52,000.
        return received - buffer.size + bufferIndex
    }

    /** Emits a final line through [emit]; its span never starts before [lastEnd].
       Returns the end of the emitted span. */
    private suspend fun emitResult(
        text: String,
        lastEnd: Long,
        l: Long,
        end: Long,
        emit: suspend (RecognitionResult) -> Unit
    ) : Long {
        evidence?.givingOut(text)
        // Starting at lastEnd or later keeps final spans from overlapping. Ending at from or later
        // keeps a span from going negative. Spans are converted to ms at 16 samples per ms.
        val from = max(l, lastEnd)
        val till = max(end, from)
        emit(RecognitionResult(
            text,
            true,
            span = AudioSpan(
                from / SAMPLES_PER_MS,
                till / SAMPLES_PER_MS,
            )
        ))
        return till
    }

    /** Whether these samples may be decoded at all: at least
       [MIN_DECODE_SAMPLES] long and all finite. */
    internal fun decodable(samples: FloatArray) : Boolean {
        if (samples.size < MIN_DECODE_SAMPLES) {
            // Empty input is rejected without a log line.
            if (samples.isNotEmpty()) {
                Log.d(TAG, "${samples.size / SAMPLES_PER_MS} ms of audio not decoded: under $MIN_DECODE_MS ms")
            }
            return false
        }
        // A single NaN or infinite sample keeps the whole clip from being decoded.
        return samples.all { it.isFinite() }
    }

    /**
     * The final line of a decoded segment, or null when the decoder returned
     * nothing or text that holds no speech.
     */
    private suspend fun decodeLine(samples: FloatArray) : String? {
        // Unless a separate final decoder is passed in, this is the same function as decode.
        val line = decodeFinal(samples) ?: return null
        if (!DiscardSilentRecordingUseCase.holdsSpeech(line)) {
            Log.d(TAG, "${samples.size / SAMPLES_PER_MS} ms of audio decoded to no word (${line.length} chars): no line")
            return null
        }
        return line
    }

    /** Decodes a partial hypothesis; null unless it holds speech. */
    internal suspend fun decodePartial(samples: FloatArray) : String? {
        val line = decode(samples) ?: return null
        return if (DiscardSilentRecordingUseCase.holdsSpeech(line)) line else null
    }

    /**
     * Drives the continuous recording session. Each chunk is fed into the VAD;
     * completed segments are decoded and emitted as final lines, overlong
     * utterances are force-split, and open utterances may get partial decodes.
     * On the end of the channel the remaining speech is flushed.
     */
    suspend fun run(samples: ReceiveChannel<FloatArray>, emit: suspend (RecognitionResult) -> Unit) {
        coroutineScope {
            // Buffer of received samples; trimmed to bound memory.
            val buffer = SherpaOnnxDataSource.SampleBuffer()
            // Running count of samples received so far in this recording; maps
            // buffer indices to absolute positions.
            var received = 0L
            // Buffer offset up to which samples were fed into the VAD.
            var offset = 0
            var speechStarted = false
            var speechStartOffset = 0
            var lastInferenceOffset = 0
            // End of the last emitted final span, in samples.
            var lastEnd = 0L
            // Before speech, this is the session start. It is reset when speech begins so the
            // partial interval counts from the onset.
            var lastInferenceTime = clock()
            // The last launched partial decode; awaited before a model switch.
            var partialInFlight: Job? = null

            // At most one partial decode runs at a time.
            val partialBusy = AtomicBoolean(false)

            for (chunk in samples) {
                // Before speech starts, the model may be switched; a running
                // partial decode is awaited first.
                if (!speechStarted) {
                    modelSwitch?.let { transcription ->
                        if (transcription.due()) {
                            partialInFlight?.join()
                            transcription.switch_(received / SAMPLES_PER_MS)
                        }
                    }
                }

                buffer.append(chunk)
                received += chunk.size

                // -- VAD processing on VAD-window-size boundaries --
                var bufferOffset = offset
                // These are working copies for this chunk. They are written back to speechStarted
                // and speechStartOffset once the chunk is handled.
                val buffer0 = buffer
                var segStart = speechStarted
                var segOffset = speechStartOffset

                // Only whole windows are fed. A shorter remainder stays unread until later chunks
                // fill it.
                while (bufferOffset + VAD_WINDOW_SIZE <= buffer0.size) {
                    val window = buffer0.getRange(bufferOffset, bufferOffset + VAD_WINDOW_SIZE)

                    // Skip windows with non-finite samples.
                    if (window.all { it.isFinite() }) {
                        try {
                            detector.acceptWaveform(window)
                            metrics?.recordVadProcessing(true)
                        } catch (e: Exception) {
                            // In strict mode the exception leaves coroutineScope, which ends the
                            // session and cancels a running partial decode. Otherwise the window
                            // counts as dropped and reading goes on.
                            if (strict) {
                                throw e
                            }
                            evidence?.audioDropped()
                            Log.e(TAG, "VAD acceptWaveform failed", e)
                            metrics?.recordVadProcessing(false)
                        }
                    }
                    // The offset advances even when a window was skipped or the VAD failed, so a
                    // bad window cannot stall the loop.
                    bufferOffset += VAD_WINDOW_SIZE

                    if (!segStart && detector.isSpeechDetected()) {
                        segStart = true
                        evidence?.utteranceBegan()
                        // Look back so the segment includes the speech onset.
                        segOffset = max(0, bufferOffset - SPEECH_START_LOOKBACK_SAMPLES)
                        // Anchor the partial trigger to the speech start.
                        lastInferenceTime = clock()
                        lastInferenceOffset = segOffset
                        metrics?.recordSpeechSegment()
                        Log.d(TAG, "Speech detected at offset $bufferOffset")
                    }
                }
                evidence?.audioHeard(chunk.size)

                // -- Trim the front of the buffer to bound memory while no speech runs --
                if (!segStart) {
                    // The trim returns the offset relative to the new front. It is skipped while
                    // speech is open so segOffset stays a valid index.
                    bufferOffset = buffer0.trimBefore(bufferOffset, CONTEXT_CARRY_OVER_SAMPLES)
                }

                offset = bufferOffset
                val segmentAudioSamples = offset - segOffset

                // -- Forced split for long utterances --
                // If the utterance has grown beyond MAX_INFERENCE_AUDIO_SAMPLES,
                // cut it now and reset the detector for the next segment.
                if (segStart && segmentAudioSamples >= MAX_INFERENCE_AUDIO_SAMPLES) {
                    // Only the last 30 s of the utterance are decoded. Any earlier part of the
                    // open segment is not emitted.
                    val start = max(segOffset, offset - MAX_INFERENCE_AUDIO_SAMPLES)
                    val forced = buffer.getRange(start, offset)
                    // Both ends are mapped to absolute positions before keepTail below changes
                    // buffer.size, which would shift every mapping.
                    val segStartEnd = position(received, buffer, start)
                    val segCutEnd = position(received, buffer, offset)
                    if (decodable(forced)) {
                        try {
                            decodeLine(forced)?.let {
                                lastEnd = emitResult(it, lastEnd, segStartEnd, segCutEnd, emit)
                                Log.d(TAG, "Forced split after ${segmentAudioSamples / SAMPLE_RATE_HZ}s: ${it.length} chars")
                            }
                        } catch (e: Exception) {
                            if (strict || e is CancellationException) {
                                throw e
                            }
                            evidence?.audioDropped()
                            Log.e(TAG, "Forced split inference failed", e)
                        }
                    }
                    detector.reset()
                    // Keep the trailing audio as context for the next segment.
                    val unfed = buffer.size - offset
                    buffer.keepTail(CONTEXT_CARRY_OVER_SAMPLES)
                    // The kept tail was already fed to the VAD, except the samples short of a
                    // window, so the offset stops before those to avoid feeding the rest twice.
                    offset = buffer.size - unfed
                    segOffset = 0
                    lastInferenceOffset = offset
                    segStart = false
                    lastInferenceTime = clock()
                }

                // -- Partial inference for open utterances --
                val now = clock()
                val elapsed = now - lastInferenceTime
                val unprocessedSamples = offset - lastInferenceOffset
                val start = max(segOffset, offset - MAX_INFERENCE_AUDIO_SAMPLES)
                // The step depends on the open segment's length, capped at 30 s. A 10 s segment
                // (160,000 samples) needs 48,000 new samples. If a partial is still running,
                // compareAndSet fails and lastInferenceOffset stays, so the next chunk tries
                // again.
                if (partials && segStart && elapsed > MIN_INFERENCE_INTERVAL_MS && unprocessedSamples >= partialStepSamples(offset - start) && partialBusy.compareAndSet(
                        false,
                        true
                    )
                ) {
                    val partialAudio = buffer.getRange(start, offset)
                    val newSamples = unprocessedSamples
                    // The trigger state moves when the decode is launched, not when it finishes,
                    // so a slow decode does not cause repeated launches.
                    lastInferenceOffset = offset
                    lastInferenceTime = clock()

                    // The partial decode runs off the reading loop.
                    partialInFlight = launch(partialContext) {
                        try {
                            val partialStart = clock()
                            val line = decodePartial(partialAudio)
                            if (line != null) {
                                Log.d(TAG, "Partial (${clock() - partialStart}ms, ${newSamples / SAMPLES_PER_MS} ms new audio): ${line.length} chars")
                                emit(RecognitionResult(line, false))
                            }
                        } catch (e: Exception) {
                            // Cancellation is rethrown so the scope can cancel this job. The
                            // finally block frees the busy flag even on failure or cancellation.
                            if (e is CancellationException) throw e
                            Log.e(TAG, "Partial inference failed", e)
                        } finally {
                            partialBusy.set(false)
                        }
                    }
                }

                // -- Drain completed VAD segments --
                while (!detector.empty()) {
                    val segmentStart = clock()
                    try {
                        val segment = detector.front()
                        if (decodable(segment.samples)) {
                            val line = decodeLine(segment.samples)
                            val latency = clock() - segmentStart
                            metrics?.recordInference(latency, line != null)
                            line?.let {
                                val bufferCut = offset // measured before the drop
                                val segmentLength = segment.samples.size
                                val silence = detector.silenceAfter(segment.samples.size)
                                // This position uses the buffer size before this segment's
                                // keepTail, so the span is measured against the audio read so far.
                                val span = segmentSpan(position(received, buffer, bufferCut), segmentLength, silence)
                                lastEnd = emitResult(
                                    it,
                                    lastEnd,
                                    span.first,
                                    span.second,
                                    emit,
                                )
                                Log.d(TAG, "Final segment (${latency}ms): ${it.length} chars")
                            }
                        }
                        // The segment is popped only after it is handled. If popping fails in the
                        // catch, the loop breaks so it does not retry the same front segment
                        // forever.
                        detector.pop()
                    } catch (e: Exception) {
                        if (strict || e is CancellationException) {
                            throw e
                        }
                        evidence?.audioDropped()
                        Log.e(TAG, "VAD segment processing failed", e)
                        metrics?.recordInference(clock() - segmentStart, false)
                        try {
                            detector.pop()
                        } catch (popError: Exception) {
                            Log.e(TAG, "Failed to pop VAD segment", popError)
                            break
                        }
                    }
                    // This is reported once per drained segment, whether or not a line was
                    // emitted.
                    evidence?.utteranceEnded(isActive)
                    // Keep the trailing audio as context for the next segment.
                    val unfed = buffer.size - offset
                    buffer.keepTail(CONTEXT_CARRY_OVER_SAMPLES)
                    offset = buffer.size - unfed
                    segStart = false
                    lastInferenceOffset = offset
                }

                // Carrying this state over lets the next chunk continue the same open segment.
                speechStarted = segStart
                speechStartOffset = segOffset
            }

            // -- Flush on stop: decode the speech still open in the buffer --
            if (speechStarted && offset > speechStartOffset) {
                val start = max(speechStartOffset, offset - MAX_INFERENCE_AUDIO_SAMPLES)
                val flushSamples = buffer.getRange(start, offset)
                if (decodable(flushSamples)) {
                    try {
                        decodeLine(flushSamples)?.let {
                            lastEnd = emitResult(
                                it,
                                lastEnd,
                                position(received, buffer, start),
                                position(received, buffer, offset),
                                emit
                            )
                            Log.d(TAG, "Flush segment on stop: ${it.length} chars")
                        }
                    } catch (e: Exception) {
                        if (strict || e is CancellationException) {
                            throw e
                        }
                        evidence?.audioDropped()
                        Log.e(TAG, "Flush segment inference failed", e)
                    }
                }
            }
            evidence?.utteranceEnded(isActive)
        }
    }
}
