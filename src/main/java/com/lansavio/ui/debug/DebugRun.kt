package com.lansavio.ui.debug

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One editor action run from the Debug tools: its [job], and the methods that carry the
 * `toTheBack` handshake with the AI service. The hop itself is a callback the owner supplies.
 */
internal class DebugRun(
    scope: CoroutineScope,
    block: suspend (started: () -> Unit) -> Unit,
) {
    /** Completed when [block] calls its `started` callback. */
    private val started: CompletableDeferred<Unit> = CompletableDeferred()

    /**
     * Set before the hop, not after, so a screenClosed that arrives during toTheBack keeps the run
     * going.
     */
    private val back = AtomicBoolean(false)
    private val keptSaid = AtomicBoolean(false)

    /** Launches [block] immediately. */
    val job: Job = scope.launch { block { started.complete(Unit) } }

    /** Whether this action's screen was sent to the back. */
    val inTheBack: Boolean get() = back.get()

    /**
     * Sends this run's screen to the back once it has started: waits up to [waitMs] for the AI
     * service to be in the foreground, then calls [toTheBack]. If that fails, the screen stays in
     * front and says so — warned once per run. No-op once cancelled or already in the back.
     */
    suspend fun toTheBackOnceStarted(
        action: String,
        assistantInForeground: StateFlow<Boolean>,
        waitMs: Long,
        log: (String) -> Unit,
        warn: (String) -> Unit,
        toTheBack: () -> Boolean,
    ) {
        // Suspends until block calls started; if block never calls it, this waits until cancelled.
        started.await()
        // first returns at once if the flow is already true; null means waitMs passed without it
        // turning true.
        val inForeground = withTimeoutOrNull(waitMs) { assistantInForeground.first { it } } != null
        // Already cancelled, or already sent to the back.
        if (!job.isActive || back.get()) return
        if (!inForeground) {
            keep(action, "the AI service is not in the foreground", warn)
            return
        }
        back.set(true)
        if (toTheBack()) {
            log("$action runs with its screen in the back")
        } else {
            // The run is in front again, so a later screenClosed cancels it.
            back.set(false)
            keep(action, "its task didn't move to the back", warn)
        }
    }

    /** Warn once that this run's screen stays in front. */
    private fun keep(action: String, why: String, warn: (String) -> Unit) {
        // compareAndSet lets only the first of several failed attempts warn.
        if (keptSaid.compareAndSet(false, true)) warn("$action keeps its screen in front: $why")
    }

    /** The screen closed: keep a run sent to the back, or cancel one still in front. */
    fun screenClosed() {
        // Repeated calls do nothing more: cancelling a cancelled or finished job has no effect.
        if (!back.get()) job.cancel()
    }
}
