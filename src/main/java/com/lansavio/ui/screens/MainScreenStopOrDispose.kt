/*
 * Serves as the stop-or-dispose result of a start effect: it tells the main view model that the
 * screen stopped, both on a lifecycle stop and when the effect leaves composition.
 */
package com.lansavio.ui.screens

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import com.lansavio.presentation.main.MainViewModel

class MainScreenStopOrDispose(private val scope: LifecycleStartStopEffectScope, private val viewModel: MainViewModel) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        viewModel.onScreenStopped()
    }
}
