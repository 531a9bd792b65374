package com.lansavio.ui.screens

import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.presentation.sessiondetails.SessionDetailsViewModel

/**
 * The "move to another language" action binding.
 *
 * The action is bound as a direct method reference rather than wrapped in a lambda.
 *
 * @param viewModel The screen's details model.
 * @return A callback that receives a [RecordingLanguage] and applies it.
 */
internal fun languageChanger(viewModel: SessionDetailsViewModel): (RecordingLanguage) -> Unit =
    viewModel::changeLanguage
