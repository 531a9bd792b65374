/*
 * Runs finishing work in the background and exposes per-session statuses and a busy flag as state
 * flows.
 */
package com.lansavio.domain.finish

import kotlinx.coroutines.flow.StateFlow

interface FinishingQueue {

    val statuses: StateFlow<List<FinishingStatus>>

    val busy: StateFlow<Boolean>

    suspend fun captureStarted(sessionId: String)

    suspend fun handOff(sessionId: String, recognizerFailed: Boolean)

    fun resume(mayStartForeground: Boolean)

    fun runUnderWakeJob(done: () -> Unit)

    fun skipBetterTranscript(sessionId: String)

    fun wakeJobStopped()

    /**
     * By default this returns false and does nothing, so redo works only where an implementation
     * overrides it.
     */
    suspend fun redo(sessionId: String): Boolean = false

    suspend fun cancel(sessionId: String)

}
