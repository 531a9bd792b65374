package com.lansavio.presentation.sessiondetails

import com.lansavio.presentation.ai.AiWorkGate

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs a slice of AI work against this gate under [holder]'s name: skipped — reporting `false` —
 * when [refused] returns true or when the gate can't be entered, otherwise [work] runs, then
 * [release] runs even when [work] fails or is cancelled, and the gate is exited.
 */
suspend fun AiWorkGate.runGated(
    holder: String,
    refused: () -> Boolean,
    release: suspend () -> Unit,
    work: suspend () -> Unit,
): Boolean {
    // Checked before entering, so a refused call neither takes the gate nor runs release.
    if (refused()) return false
    if (!tryEnter(holder)) return false
    try {
        try {
            work()
        } finally {
            // NonCancellable, so the release still runs when the caller is cancelled.
            withContext(NonCancellable) { release() }
        }
    } finally {
        // Exited only after release finishes, so the gate stays held through cleanup.
        exit(holder)
    }
    return true
}
