/*
 * Runs one resume pass on a RecordingFinisher: take up the queue, optionally hold unfinished
 * recordings, then kick it; failures other than cancellation are only logged.
 */
package com.lansavio.presentation.main

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

internal class ResumeWork(
    private val takenUp: CompletableDeferred<Unit>?,
    private val finisher: RecordingFinisher,
    private val holders: Boolean,
) {
    suspend operator fun invoke() {
        try {
            // Take up the queue first, then optionally hold the unfinished recordings.
            if (takenUp != null) finisher.takeUpForeign() else finisher.takeUp?.await()
            if (holders) {
                val resumed = finisher.holdUnfinished()
                if (takenUp == null && resumed > 0) {
                    finisher.log.info("Finishing takes the AI's service for $resumed unfinished")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so the kick below is skipped when the coroutine is
            // cancelled.
            throw e
        } catch (e: Exception) {
            finisher.log.warn("Finishing could not take up the queue", e)
        } finally {
            // Runs in finally, so anything awaiting takenUp is released even after a failure or
            // cancellation.
            takenUp?.complete(Unit)
        }
        finisher.kick()
    }
}
