package com.lansavio.ui.debug

import kotlinx.coroutines.CoroutineScope

/**
 * Holds at most one [DebugRun]. It is created only on the first launch; every later call to [start]
 * gets the same run back, or null if none was ever started.
 */
internal class OneRun(private val scope: CoroutineScope) {
    private var run: DebugRun? = null

    fun start(
        firstLaunch: Boolean,
        block: suspend (tap: () -> Unit) -> Unit,
    ): DebugRun? {
        // An existing run is returned even when firstLaunch is false; with no run and firstLaunch
        // false, nothing is created.
        return run ?: if (firstLaunch) DebugRun(scope, block).also { run = it } else null
    }

    fun screenClosed() {
        run?.screenClosed()
    }
}
