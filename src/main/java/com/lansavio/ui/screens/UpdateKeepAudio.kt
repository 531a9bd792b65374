/*
 * Hands each Boolean it receives, unchanged, to SettingsViewModel.updateKeepAudio.
 */
package com.lansavio.ui.screens

import com.lansavio.presentation.settings.SettingsViewModel

internal class UpdateKeepAudio(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateKeepAudio(enabled)
    }
}
