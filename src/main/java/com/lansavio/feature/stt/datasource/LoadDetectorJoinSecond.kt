/*
 * Suspends until the recording job completes, for any reason, and ignores the given coroutine
 * scope.
 */
package com.lansavio.feature.stt.datasource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class LoadDetectorJoinSecond(
        private val recordingJob: Job,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) { recordingJob.join() }
    }
