package com.lansavio.domain.usecase.finish

import com.lansavio.domain.repository.LoadStoppedForMemoryException
import com.lansavio.domain.repository.ReaderFailedException
import com.lansavio.domain.repository.ReaderNotLoadedException
import com.lansavio.domain.repository.ReaderStoppedException

import java.util.concurrent.CancellationException

/**
 * The work [stoppableBody] runs: [block], with its outcome turned into a [ReadingStep.Ended].
 * Cancellation is rethrown, so that the caller decides whether it was a stop.
 */
internal suspend fun stoppableWork(block: suspend () -> Unit): ReadingStep.Ended = try {
    block()
    ReadingStep.Ended.Done
} catch (e: CancellationException) {
    // Rethrown before the reader cases, so a cancellation never becomes a result here; any
    // unlisted exception also propagates.
    throw e
} catch (e: ReaderStoppedException) {
    // A stop raised by the reader ends the same way as a stop through the handle.
    ReadingStep.Ended.Stopped
} catch (e: ReaderNotLoadedException) {
    ReadingStep.Ended.Refused(e)
} catch (e: LoadStoppedForMemoryException) {
    ReadingStep.Ended.LoadStopped
} catch (e: ReaderFailedException) {
    ReadingStep.Ended.Failed(e)
}
