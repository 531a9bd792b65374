package com.lansavio.data.monitor

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs [load] on [context], hands the loaded value to [use], then [release]s it - whether [use]
 * finished, threw, or this whole call was cancelled while [load] was still running.
 *
 * [stop], when given, stops the load itself the moment this call is cancelled, so the handle
 * comes back promptly for [release] to free rather than whenever the load finishes on its own.
 */
suspend fun <T : Any, R> withLoaded(
    context: CoroutineContext,
    load: () -> T,
    release: (T) -> Unit,
    stop: (() -> Unit)? = null,
    use: suspend (T) -> R,
): R {
    // Assigned inside the load, so finally still releases a value that arrived just before a
    // cancellation was thrown.
    var loaded: T? = null
    try {
        if (stop == null) {
            withContext(context) { loaded = load() }
        } else {
            stoppable(context, stop) { loaded = load() }
        }
        // Non-null here, because T : Any and this line runs only after load returned.
        return use(checkNotNull(loaded))
    } finally {
        loaded?.let(release)
    }
}

/**
 * Runs [block] on [context] and, if this call is cancelled while [block] is still running, calls
 * [stop] so it gives its result up promptly; the call still throws its cancellation.
 */
suspend fun <T> stoppable(
    context: CoroutineContext,
    stop: () -> Unit,
    block: () -> T,
): T = coroutineScope {
    // coroutineScope waits for this child even after cancellation, so the value is assigned before
    // the call rethrows.
    val running = async(context) { block() }
    try {
        running.await()
    } catch (t: CancellationException) {
        // A block that already finished has its result in place for release, so only a running one
        // is stopped.
        if (!running.isCompleted) stop()
        throw t
    }
}
