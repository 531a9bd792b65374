package com.lansavio.feature.stt.datasource

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Ownership handoff between the thread opening the microphone and the one ending the capture.
 *
 * A `stop` that lands while the microphone is opening is remembered. Whoever then takes the mic
 * ([attach]) ends it immediately instead of leaving it recording with nobody watching.
 *
 * The microphone is closed exactly once.
 */
internal class Capture<T : Any>(private val close: (T) -> Unit) {
    private val microphone = AtomicReference<T?>(null)
    private val closed = AtomicBoolean(false)

    @Volatile
    var isStopped = false
        private set

    /** Hand the opened microphone over. Returns false if a stop already landed. */
    fun attach(opened: T): Boolean {
        // Storing before reading isStopped, while stop writes isStopped before end reads the mic,
        // means at least one side sees the other and closes it.
        microphone.set(opened)
        if (!isStopped) return true
        end()
        return false
    }

    /** End the capture, whether or not the microphone has been handed over yet. */
    fun stop() {
        // Remember the stop first, so an attach that is about to land sees it.
        isStopped = true
        end()
    }

    fun end() {
        // Nothing is held before attach. A later attach will see isStopped and end it.
        val opened = microphone.get() ?: return
        // The compareAndSet lets attach, stop and end race, yet close still runs once.
        if (closed.compareAndSet(false, true)) close(opened)
    }
}
