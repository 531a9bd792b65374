package com.lansavio.presentation.main

import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.domain.model.AppSettings

/** True once the LLM file for the settings' model variant is on the phone. */
internal class FreshSettingsCheck(private val viewModel: MainViewModel) : suspend (AppSettings) -> Boolean {
    /**
     * Serves as the predicate for settings.first, so collection waits for matching settings.
     */
    override suspend operator fun invoke(settings: AppSettings): Boolean {
        val filename = modelConfigForVariant(settings.llmModelVariant).llmFilename
        // A null path means the file is not on the phone.
        return viewModel.modelDownloadManager.getLlmModelPath(filename) != null
    }
}
