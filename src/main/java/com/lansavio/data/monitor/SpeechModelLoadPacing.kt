package com.lansavio.data.monitor

import java.io.File

/**
 * Paces model loads.
 */
interface SpeechModelLoadPacing {
    /** A load other than the recorder's; [cancelled] reports when the load is no longer wanted. */
    fun <T> otherLoad(
        name: String,
        files: List<File>,
        parseBytes: Long = 0,
        cancelled: () -> Boolean = { false },
        load: () -> T,
    ): T

    /**
     * The recorder's load; [stop] returns a reason to stop, or null.
     */
    fun <T> recorderLoad(
        name: String,
        files: List<File>,
        parseBytes: Long = 0,
        stop: () -> LoadStop? = { null },
        load: () -> T,
    ): T
}
