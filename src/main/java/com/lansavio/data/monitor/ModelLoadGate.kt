package com.lansavio.data.monitor

import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/**
 * Serializes model loads among themselves and keeps them from running while a recorder load
 * is in flight.
 *
 * Every wait here is bounded by the loader's cancel. The poll interval is how long a cancelled
 * wait holds on, not a delay on the load itself: there is none once the recorder is quiet.
 */
class ModelLoadGate(private val pollMs: Long = 50L) {

    /**
     * Fair, so blocked callers in acquire() get the permit in the order they started waiting.
     */
    private val permit = Semaphore(1, true)
    /**
     * A counter rather than a flag, so overlapping recorder loads keep model loads waiting until
     * the last one returns.
     */
    private val recorderLoads = AtomicInteger()

    @Volatile
    var holder: String? = null
        private set

    val recorderLoading: Boolean get() = recorderLoads.get() > 0

    /** Runs [block] as a recorder load: model loads wait until it returns or throws. */
    fun <T> recorder(block: () -> T): T {
        recorderLoads.incrementAndGet()
        try {
            return block()
        } finally {
            recorderLoads.decrementAndGet()
        }
    }

    /**
     * Takes the gate, waiting out any other load already holding it and then any recorder load.
     * Returns the milliseconds spent waiting. Throws the loader's cancellation while it waits, if
     * [cancelled] says so.
     */
    fun acquire(name: String, cancelled: () -> Boolean): Long {
        val start = System.nanoTime()
        // A timed wait, so [cancelled] is checked once every pollMs while another load holds the
        // permit.
        while (!permit.tryAcquire(pollMs, TimeUnit.MILLISECONDS)) {
            if (cancelled()) throw CancellationException("The load of $name was cancelled while it waited")
        }
        // Set before the recorder wait, so it also names a load that is still waiting on the
        // recorder.
        holder = name
        try {
            while (recorderLoading) {
                if (cancelled()) throw CancellationException("The load of $name was cancelled while it waited")
                Thread.sleep(pollMs)
            }
        } catch (t: Throwable) {
            // Whatever it throws, the permit goes with it, or every later caller would hang.
            release()
            throw t
        }
        // Covers both waits, e.g. 120_000_000 ns gives 120 ms.
        return (System.nanoTime() - start) / 1_000_000L
    }

    /** The same gate, for a caller that is already a coroutine. */
    suspend fun acquireSuspending(name: String): Long {
        val start = System.nanoTime()
        // Polls with tryAcquire() so that the wait stays cancellable at the delay.
        while (!permit.tryAcquire()) delay(pollMs)
        holder = name
        try {
            while (recorderLoading) delay(pollMs)
        } catch (t: Throwable) {
            // Cancellation is thrown at the delay above; the permit must not stay held.
            release()
            throw t
        }
        return (System.nanoTime() - start) / 1_000_000L
    }

    /**
     * Call once per successful acquire. An extra call adds a permit and lets two loads run
     * together.
     */
    fun release() {
        holder = null
        permit.release()
    }
}
