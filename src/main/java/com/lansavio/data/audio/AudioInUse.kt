/*
 * Reference-counts open readers per session, so begin and end calls must pair up; inUse returns a
 * copy of the sessions that still have a reader.
 */
package com.lansavio.data.audio

import com.lansavio.domain.repository.AudioUsage
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Counts the current readers of each session's audio.
 */
@Singleton
class AudioInUse @Inject constructor() : AudioUsage {
    private val readers = HashMap<String, Int>()

    @Synchronized
    override fun begin(sessionId: String) {
        readers[sessionId] = (readers[sessionId] ?: 0) + 1
    }

    @Synchronized
    override fun end(sessionId: String) {
        val held = readers[sessionId] ?: return
        // Removes the key at the last end, so inUse never lists a session that nobody is reading.
        if (held > 1) readers[sessionId] = held - 1 else readers.remove(sessionId)
    }

    @Synchronized
    override fun inUse(): Set<String> = readers.keys.toSet()
}
