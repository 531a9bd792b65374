package com.lansavio.presentation.main

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** True while the snapshot reports any activity other than idle. */
val ActiveRecorder.Snapshot?.capturing: Boolean
    get() = this != null && activity != ActiveRecorder.Activity.IDLE

/**
 * Starts [work] but lets a capture that begins while it runs win: [work] is
 * cancelled and [onStopped] is called.
 *
 * @return false when capture won and [work] did not run to completion.
 */
suspend fun StateFlow<ActiveRecorder.Snapshot?>.runUntilCapture(
    onStopped: () -> Unit,
    work: suspend () -> Unit,
): Boolean {
    // Already capturing: bail before touching anything that would stop it.
    if (value.capturing) {
        onStopped()
        return false
    }
    var stopped = false
    try {
        coroutineScope {
            val running = launch { work() }
            val watcher = launch {
                // A StateFlow replays its current value, so this also fires when capture is already on.
                this@runUntilCapture.first { it.capturing }
                // Work that finished first keeps its result; a capture seen afterwards does not
                // count as a stop.
                if (!running.isCompleted) {
                    stopped = true
                    running.cancel()
                }
            }
            running.join()
            // Without this the scope would wait forever on the watcher when no capture ever
            // begins.
            watcher.cancel()
        }
    } finally {
        // In finally, so onStopped still runs when cancellation reaches the caller after the stop.
        if (stopped) onStopped()
    }
    return !stopped
}
