package com.lansavio.data.util

import android.os.SystemClock
import java.util.concurrent.Executor

/**
 * Runs a reading on the given executor and logs its answer with the time it took.
 *
 * The clock and the logger are parameters so they can be replaced, for example in tests.
 */
internal class SnapshotQueue(
    private val run: Executor,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val log: (String) -> Unit,
) {

    /**
     * Takes a reading without making the caller wait for it: [read] runs on the executor and its
     * answer, or the kind of exception it threw, is logged.
     */
    fun take(label: String, read: () -> String) = run.execute {
        // Started on the executor, so the time covers only the reading, not the wait in the queue.
        val started = clock()
        // Only RuntimeException is turned into a log line, and only its class name is logged.
        val line = try {
            "[$label] ${read()} | read in ${clock() - started} ms"
        } catch (e: RuntimeException) {
            "[$label] not read: ${e.javaClass.simpleName}"
        }
        log(line)
    }
}
