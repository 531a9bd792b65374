/*
 * Runs the stop callback when the lifecycle stops or the effect is disposed; reading the State at
 * that moment uses the newest callback, not the one present at start.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.State
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class IdeasRowSightingsStopOrDisposeEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val stoppedDelegate: State<() -> Unit>,
) : LifecycleStopOrDisposeEffectResult {

    override fun runStopOrDisposeEffect() {
        stoppedDelegate.value.invoke()
    }
}
