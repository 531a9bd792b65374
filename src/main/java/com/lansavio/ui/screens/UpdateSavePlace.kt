/*
 * Hands each Boolean it receives, unchanged, to SettingsViewModel.updateSavePlace.
 */
package com.lansavio.ui.screens

import com.lansavio.presentation.settings.SettingsViewModel

internal class UpdateSavePlace(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateSavePlace(enabled)
    }
}
