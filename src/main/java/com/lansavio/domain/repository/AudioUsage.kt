package com.lansavio.domain.repository

/**
 * Tracks whose audio is being read, so that nothing else takes it.
 */
interface AudioUsage {
    /** Marks [sessionId]'s audio as in use until [end] is called for it. */
    fun begin(sessionId: String)

    /** Stop asking after [sessionId]'s audio. */
    fun end(sessionId: String)

    /** The sessions whose audio is in use right now. */
    fun inUse(): Set<String>
}
