/*
 * Waits a fixed delay, then clears the coordinator's pending retry, marks the resume source as
 * retry and reconciles.
 */
package com.lansavio.presentation.firstrun

import kotlinx.coroutines.delay

/**
 * Waits [afterMs], then clears the pending retry and reconciles.
 */
internal class RetryWait(
    private val afterMs: Long,
    private val coordinator: FirstRunCoordinatorImpl,
) {
    suspend operator fun invoke() {
        delay(afterMs)
        // Both are cleared before reconcile runs, so it sees no retry still pending.
        coordinator.retryJob = null
        coordinator.retryWait = null
        coordinator.resumeSource = "retry"
        coordinator.log("resume source=retry after_ms=$afterMs")
        coordinator.reconcile()
    }
}
