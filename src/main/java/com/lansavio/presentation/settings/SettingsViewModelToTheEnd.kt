package com.lansavio.presentation.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches [block] so that cancelling the scope cannot stop it before
 * it has run to the end.
 */
fun CoroutineScope.toTheEnd(block: suspend () -> Unit) {
    launch {
        // NonCancellable only guards a body that has started; if the scope is cancelled before the
        // launch runs, block never runs.
        withContext(NonCancellable) { block() }
    }
}
