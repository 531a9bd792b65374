/*
 * Hands each Boolean it receives, unchanged, to SettingsViewModel.updateLlmEnabled.
 */
package com.lansavio.ui.screens

import com.lansavio.presentation.settings.SettingsViewModel

internal class UpdateLlmEnabled(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateLlmEnabled(enabled)
    }
}
