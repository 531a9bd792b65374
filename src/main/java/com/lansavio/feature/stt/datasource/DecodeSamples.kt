/*
 * Decodes a block of audio samples with the live speech engine, passing no speed.
 */
package com.lansavio.feature.stt.datasource

internal class DecodeSamples(
        private val speech: LiveSpeech,
    ) : suspend (FloatArray) -> String? {
        override suspend fun invoke(samples: FloatArray): String? = speech.decode(samples, null)
    }
