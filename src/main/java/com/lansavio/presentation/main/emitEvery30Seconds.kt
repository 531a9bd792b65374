/*
 * Sends Unit to this collector repeatedly, pausing 30 seconds before each send.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Emits [Unit] every 30 seconds, forever. */
private suspend fun FlowCollector<Unit>.emitEvery30Seconds() {
    while (true) {
        // The wait comes first, so the first tick arrives after 30 seconds; a slow collector
        // stretches each interval.
        delay(30_000L)
        emit(Unit)
    }
}
