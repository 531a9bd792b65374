/*
 * Suspends the caller until the given Job completes or is cancelled, via join.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.Job

internal suspend fun awaitCaptureStarted(store: Job) {
    store.join()
}
