package com.lansavio.ui.debug

import android.os.SystemClock
import com.lansavio.feature.reader.ReaderNatives
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One reading-under-stop: the clock, a hook that stamps it where the reader starts,
 * and the state that makes a stop happen once.
 *
 * The clock is a parameter so the run can be driven by a clock other than the system's.
 */
class ReaderStopRun(
    val stop: ReaderStop,
    natives: ReaderNatives,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {

    /**
     * Where the reading began. It is completed at most once, so the reader, the stop
     * and the event all measure from the same instant.
     */
    private val from = CompletableDeferred<Long>()

    /** How the stop ended — written once, by whoever wins. */
    private val state = AtomicInteger(ARMED)

    private companion object {
        const val ARMED = 0
        const val CAME = 1
        const val MISSED = 2
    }

    /** The stamp for [ReaderStop.Kind]. Only `load` has a moment of its own to ask for. */
    val natives = WatchedNatives(natives) {
        // complete ignores every call after the first, so only the first load sets the start.
        if (stop.kind == ReaderStop.Kind.LOAD) from.complete(clock())
    }

    /** What a run hands back: the value read, or the line the stop is written in. */
    sealed interface Ended<out T> {
        data class Read<T>(val value: T) : Ended<T>
        data class Stopped(val line: String) : Ended<Nothing>
    }

    /**
     * Read until [reading] finishes on its own or the stop lands, whichever is first.
     *
     * The stop is timed from [from].
     */
    suspend fun <T> run(reading: suspend () -> T): Ended<T> = coroutineScope {
        // Failures of the reading are carried as a result; only cancellation escapes.
        val read = async {
            try {
                Result.success(reading())
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation is not turned into an ordinary failed Result.
                throw cancelled
            } catch (failure: Throwable) {
                Result.failure(failure)
            }
        }
        val timer = launch(Dispatchers.Default) {
            // Suspends until from is stamped; if it never is, only the cancellation below ends the
            // timer.
            val at = from.await() + stop.ms
            // Clamped at zero when the moment has passed: from 1000, ms 500, clock 1700 gives
            // -200, so there is no wait.
            delay(maxOf(0L, at - clock()))
            // Mark the stop as come before cancelling, so the cancellation is read as the stop.
            if (state.compareAndSet(ARMED, CAME)) read.cancel()
        }

        try {
            Ended.Read(read.await().getOrThrow())
        } catch (cancelled: CancellationException) {
            // One cancellation means two things: either the stop landed, or the caller
            // abandoned the reading. Only the first answers; the second is re-thrown.
            if (!isActive || state.get() != CAME) throw cancelled
            Ended.Stopped(stop.line(natives.where ?: ReaderStop.Where.BETWEEN_RUNS))
        } finally {
            // Cancelled on every exit; otherwise coroutineScope would wait out the timer's delay
            // before returning.
            timer.cancel()
        }
    }

    /** The reading has begun; a stop of kind `after` is timed from here. */
    fun readingBegins() {
        if (stop.kind == ReaderStop.Kind.AFTER) from.complete(clock())
    }

    /** The reading has finished; a stop that has not come yet is missed. */
    fun readingEnds() {
        // Only wins if the timer has not marked CAME; once MISSED, a late timer no longer cancels
        // the reading.
        state.compareAndSet(ARMED, MISSED)
    }
}
