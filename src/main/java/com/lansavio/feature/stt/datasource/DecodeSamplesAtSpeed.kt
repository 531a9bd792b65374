/*
 * Decodes a block of audio samples with the live speech engine at the configured decode speed.
 */
package com.lansavio.feature.stt.datasource

internal class DecodeSamplesAtSpeed(
        private val speech: LiveSpeech,
        private val speed: DecodeSpeed,
    ) : suspend (FloatArray) -> String? {
        override suspend fun invoke(samples: FloatArray): String? = speech.decode(samples, speed)
    }
