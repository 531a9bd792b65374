/*
 * Serves as the pause-or-dispose result of a resume effect, so nothing runs when the lifecycle
 * pauses or the effect is disposed.
 */
package com.lansavio.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class MainScreenPauseEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
