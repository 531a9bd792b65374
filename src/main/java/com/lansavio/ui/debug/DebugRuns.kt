package com.lansavio.ui.debug

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process-wide scope for Debug-tool actions, so they outlive the ViewModel that launched them.
 * A failing action doesn't cancel the others.
 */
object DebugRuns {
    /**
     * Main.immediate starts a launched block at once when already on the main thread.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
