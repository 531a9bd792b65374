package com.lansavio.data.monitor

/**
 * Why a load is stopping.
 */
enum class LoadStop(
    /** Why the load stops, phrased as it reads in the log. */
    val because: String,
) {
    /** The recording wants another speech model. */
    SWITCHED("as the recording wants another speech model now"),

    /** Stop came first, so the recording's audio is kept for afterwards. */
    STOPPED("as Stop came first and the recording's audio is kept for after Stop"),

    /** The capture ended. */
    ENDED("as the capture ended"),
}
