/*
 * Passes each Boolean it receives straight to SettingsViewModel.updateVibrateOnStartStop.
 */
package com.lansavio.ui.screens

import com.lansavio.presentation.settings.SettingsViewModel

internal class UpdateVibrateOnStartStop(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateVibrateOnStartStop(enabled)
    }
}
