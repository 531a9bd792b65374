@file:JvmName("VoiceDetectorKt")

package com.lansavio.feature.stt.datasource

/**
 * With maxSpeechSamples 32000, pieces up to 30400 samples wait minSilenceSamples; longer ones wait
 * 1600.
 */
private const val CUT_SILENCE_SAMPLES = 1600

// The silence to wait for after a piece of [size] samples: the usual minimum, or a short fixed one
// once the piece is near the speech cap.
fun VoiceDetector.silenceAfter(size: Int): Int = if (size <= maxSpeechSamples - CUT_SILENCE_SAMPLES) minSilenceSamples else CUT_SILENCE_SAMPLES
