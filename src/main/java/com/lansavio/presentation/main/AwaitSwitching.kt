package com.lansavio.presentation.main

import kotlinx.coroutines.Job

/**
 * Suspends until the `switching` job has completed.
 */
internal suspend fun awaitSwitching(switching: Job) {
    // Returns on completion, failure or cancellation alike; the job's own exception is not
    // rethrown.
    switching.join()
}
