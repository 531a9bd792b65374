/*
 * Cancels the given job when the lifecycle stop-or-dispose effect runs, so work begun on start
 * ends on stop or disposal.
 */
package com.lansavio.ui.screens

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import kotlinx.coroutines.Job

class OnStopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
    private val asking: Job,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        asking.cancel()
    }
}
