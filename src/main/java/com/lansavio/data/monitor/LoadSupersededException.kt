package com.lansavio.data.monitor

/**
 * Thrown when a load stopped instead of finishing; [why] is the reason for
 * the stop.
 */
class LoadSupersededException(
    message: String,
    val why: LoadStop = LoadStop.SWITCHED,
) : Exception(message)
