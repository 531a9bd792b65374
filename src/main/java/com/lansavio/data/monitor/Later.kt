package com.lansavio.data.monitor

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * One background thread for delayed and periodic work, created on first
 * use. Its thread is a daemon, so it never keeps the process alive.
 */
internal object Later {
    private val executor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "ModelMemoryLines").apply { isDaemon = true }
        }
    }

    /** Run [block] once after [delayMs]. */
    fun run(delayMs: Long, block: () -> Unit) {
        // An exception from the block ends up in the discarded future and is never reported.
        executor.schedule(Runnable(block), delayMs, TimeUnit.MILLISECONDS)
    }

    /** Run [block] every [periodMs] until the returned handle is closed. */
    fun every(periodMs: Long, block: () -> Unit): AutoCloseable {
        // The first run is immediate. If a run throws, later runs stop. Runs never overlap.
        val task = executor.scheduleAtFixedRate(Runnable(block), 0, periodMs, TimeUnit.MILLISECONDS)
        return AutoCloseable { task.cancel(false) }
    }
}
