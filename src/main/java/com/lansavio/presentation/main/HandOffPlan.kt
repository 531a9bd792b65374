package com.lansavio.presentation.main

/**
 * Runs the deletion attempt, the handoff when nothing was deleted, the service stop, and then
 * [leave] with whether the recording was deleted.
 */
internal class HandOffPlan(
    private val deleteIfSilent: suspend () -> Boolean,
    private val handOff: suspend () -> Unit,
    private val stopService: () -> Unit,
    private val leave: (deleted: Boolean) -> Unit,
) {
    suspend fun run() {
        // This is assigned only inside try, and leave() is reached only when try completed, so
        // deleted is always set there.
        val deleted: Boolean
        try {
            deleted = deleteIfSilent()
            // A deleted recording is never handed off.
            if (!deleted) handOff()
        } finally {
            // The service is stopped even when the deletion or the handoff throws;
            // leave() below only runs when neither of them nor stopService() threw.
            stopService()
        }
        leave(deleted)
    }
}
