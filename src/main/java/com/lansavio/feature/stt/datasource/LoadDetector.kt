/*
 * Loads a voice detector from the live speech engine, ignoring the given coroutine scope.
 */
package com.lansavio.feature.stt.datasource

import kotlinx.coroutines.CoroutineScope

private class LoadDetector(
        private val speech: LiveSpeech,
    ) : suspend (CoroutineScope) -> VoiceDetector? {
        override suspend fun invoke(scope: CoroutineScope): VoiceDetector? = speech.load()
    }
