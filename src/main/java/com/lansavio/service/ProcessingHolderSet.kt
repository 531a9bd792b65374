package com.lansavio.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks who holds the processing. The holders do not hold the foreground
 * service themselves, they read it: [protected] is the truth, and the wire
 * to the foreground service runs only inside this class, through
 * [Commands]. The start/stop decision comes down to a single
 * [take]/[release].
 */
class ProcessingHolderSet(private val commands: Commands) {

    /**
     * A set: taking the same holder twice adds one entry, and one release removes it.
     */
    private val holders = mutableSetOf<String>()
    private val _held = MutableStateFlow<Set<String>>(emptySet())
    val held: StateFlow<Set<String>> = _held.asStateFlow()

    private val _protected = MutableStateFlow(false)
    /** Whether the foreground is actually held at the moment. */
    val `protected`: StateFlow<Boolean> = _protected.asStateFlow()

    /** Starts and stops the foreground service. The generation tells which
     *  lifecycle a call belongs to. */
    interface Commands {
        fun start(holder: String, generation: Long): Boolean
        fun stop(generation: Long)
    }

    private var generation: Long = 0
    private var running = false

    /**
     * Adds a holder. While nothing runs, a new lifecycle is opened and the
     * foreground started; returns whether it runs.
     */
    fun take(holder: String): Boolean {
        holders += holder
        // A copy is published, so held never shares the mutable set.
        _held.value = holders.toSet()
        // Only the first take starts the service; later takes join the running lifecycle.
        if (running) return true
        // Each start opens a new generation. Example: lifecycle 1 ends, lifecycle 2 starts; a late
        // leftForeground(1) leaves running true.
        generation += 1
        val started = commands.start(holder, generation)
        // A failed start leaves running false, so the next take tries again under a new
        // generation.
        running = started
        return started
    }

    /**
     * Removes a holder. The last one closes the lifecycle - the foreground
     * drops in the same tick. Releasing something nobody holds is quiet.
     */
    fun release(holder: String) {
        if (!holders.remove(holder)) return
        _held.value = holders.toSet()
        if (holders.isNotEmpty()) return
        running = false
        // protected is cleared before the stop is sent, so readers never see it true after the
        // last release.
        _protected.value = false
        commands.stop(generation)
    }

    /** The foreground is really held now - marked only while someone holds
     *  the processing. */
    fun foreground() {
        if (holders.isEmpty()) return
        _protected.value = true
    }

    /**
     * The foreground was left. Only the current lifecycle stops running;
     * the holders are not touched.
     */
    fun leftForeground(generation: Long) {
        if (generation != this.generation) return
        _protected.value = false
        running = false
    }

    /** Whether a stop of [stopGeneration] ends the current processing. */
    fun stopHolds(stopGeneration: Long): Boolean =
        ServiceStops.endsProcessing(stopGeneration, generation)
}
