package com.lansavio.domain.usecase.finish

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

/**
 * Runs [block] as work that can be stopped from another thread.
 *
 * [onStart] receives a [ReadingRun] handle before the work begins; running the handle cancels
 * the work, and the result is then [ReadingStep.Ended.Stopped]. Otherwise the result is what
 * [stoppableWork] makes of [block].
 */
suspend fun CoroutineScope.stoppableBody(
    onStart: (ReadingRun) -> Unit,
    block: suspend () -> Unit,
): ReadingStep.Ended {
    val stopped = AtomicBoolean(false)

    // Started lazily: the work begins only once the handle has been handed out and the
    // await below starts it.
    val work = async(start = CoroutineStart.LAZY) { stoppableWork(block) }
    onStart(
        ReadingRun {
            // Set before cancelling, so the catch below sees it whenever the cancellation came
            // from the handle.
            stopped.set(true)
            // Only cancels the work; the stop itself never blocks.
            work.cancel()
        },
    )
    return try {
        work.await()
    } catch (e: CancellationException) {
        // If this scope itself was cancelled, that cancellation is rethrown even when the handle
        // also ran.
        coroutineContext.ensureActive()
        if (!stopped.get()) throw e // not stopped through the handle: a real cancellation
        ReadingStep.Ended.Stopped
    }
}
