/*
 * Passes each Boolean it receives straight to SettingsViewModel.updateKeepScreenOnWhileRecording.
 */
package com.lansavio.ui.screens

import com.lansavio.presentation.settings.SettingsViewModel

internal class UpdateKeepScreenOnWhileRecording(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateKeepScreenOnWhileRecording(enabled)
    }
}
