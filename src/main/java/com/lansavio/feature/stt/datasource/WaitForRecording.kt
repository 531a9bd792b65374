/*
 * Suspends until the language switch's recording job completes, and ignores the given coroutine
 * scope.
 */
package com.lansavio.feature.stt.datasource

import kotlinx.coroutines.CoroutineScope

private class WaitForRecording(
            private val languageSwitch: LiveCapture.LanguageSwitch,
        ) : suspend (CoroutineScope) -> Unit {
            override suspend fun invoke(scope: CoroutineScope) {
                languageSwitch.recordingJob.join()
            }
        }
