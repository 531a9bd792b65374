package com.lansavio.domain.finish

/**
 * Names for whoever occupies the processing slot.
 */
object ProcessingHolders {
    /** The map job that is not tied to any recording. */
    const val MAP = "map"

    /** The map job for older sessions. */
    const val MAP_OLDER = "map-older"

    /**
     * Per-session names join a kind prefix and the id, e.g. finishing("a1") gives "finish:a1", so
     * kinds never collide.
     */
    fun finishing(sessionId: String): String = "finish:$sessionId"
    fun transcribe(sessionId: String): String = "transcribe:$sessionId"

    fun rewrite(sessionId: String): String = "rewrite:$sessionId"

    fun rerun(sessionId: String): String = "rerun:$sessionId"

    /** Deriving a recording's own to-dos from its notes. */
    fun todos(sessionId: String): String = "todos:$sessionId"
}
