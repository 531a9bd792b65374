package com.lansavio.presentation.ai

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-app process-wide semaphore for AI work.
 *
 * "Sequential, no overlap/competition across any triggers" is enforced by every
 * AI work body holding this lock for its whole duration — long-lived continuation
 * coroutines (live note / finisher) hold it from start to done, not per item.
 *
 * Caveats:
 * - Lost on process death.
 * - Intra-process only.
 * - Not reentrant: a holder must never re-enter the gate while holding it.
 * - A cancelled waiter hands the lock over immediately, or leaves the lock free
 *   when nobody else is waiting.
 */
@Singleton
class AiWorkGate @Inject constructor() {

    companion object {
        const val RECORDER_RELEASE = "recorder-release"
        const val TRANSCRIBE = "transcribe"
        const val TODOS = "todos"
        const val MAP = "map"
        const val REWRITE = "rewrite"
        const val LIVE_NOTE = "live-note"
        const val FINISHER = "finisher"
        const val DEBUG_RERUN = "debug-rerun"
    }

    private class Waiter(val holder: String) {
        val turn = CompletableDeferred<Unit>()
    }

    private val lock = Any()
    private val line = ArrayDeque<Waiter>()
    private val _holder = MutableStateFlow<String?>(null)
    private val _busy = MutableStateFlow(false)

    val holder: StateFlow<String?> = _holder.asStateFlow()
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Suspends until this caller is the sole AI worker, then returns holding the lock. */
    suspend fun enter(holder: String) {
        val waiter: Waiter
        synchronized(lock) {
            // Queue only when someone holds the lock. The holder is null only when the line is
            // empty, so a caller taking this fast path never jumps the queue.
            if (_holder.value == null) {
                hold(holder)
                return
            }
            waiter = Waiter(holder)
            line.addLast(waiter)
        }
        try {
            waiter.turn.await()
        } catch (e: CancellationException) {
            // Race: the lock handed over at the same instant cancellation fired.
            // Return it rather than stranding the lock with a dead holder.
            val next = synchronized(lock) {
                // A waiter still in line was cancelled before its turn, and removing it is enough.
                // If it is gone and named as holder, it was handed the lock and must pass it on.
                if (!line.remove(waiter) && _holder.value == waiter.holder) handOver() else null
            }
            // Completed outside the monitor, so waking the next waiter never happens while holding
            // it.
            next?.turn?.complete(Unit)
            throw e
        }
    }

    /** Non-suspending probe, for callers that must bail instead of wait. */
    fun tryEnter(holder: String): Boolean = synchronized(lock) {
        // Never queues, so a failed probe leaves no trace in the line.
        if (_holder.value != null) false else {
            hold(holder)
            true
        }
    }

    fun exit(holder: String) {
        val next = synchronized(lock) {
            // Only the current holder name can release. A mismatched name is a no-op.
            if (_holder.value != holder) return // double-exit or never entered
            handOver()
        }
        next?.turn?.complete(Unit)
    }

    private fun hold(holder: String) {
        _holder.value = holder
        _busy.value = true
    }

    private fun handOver(): Waiter? {
        // FIFO, so waiters get the lock in arrival order.
        val next = line.removeFirstOrNull()
        if (next == null) {
            _holder.value = null
            _busy.value = false
        } else {
            // busy stays true — ownership transfers directly, no gap for a
            // barge-in to slip through.
            _holder.value = next.holder
        }
        return next
    }
}
