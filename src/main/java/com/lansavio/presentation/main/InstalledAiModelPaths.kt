package com.lansavio.presentation.main

import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.LlmModelChoice
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the path of the live AI model from the variants that are actually installed.
 */
class InstalledAiModelPaths @Inject constructor(
    private val modelDownloadManager: ModelDownloadManager,
) : AiModelPaths {

    /**
     * Both download-manager lookups run on Dispatchers.IO, so callers may invoke this from the
     * main thread.
     */
    override suspend fun livePath(settings: AppSettings): String? = withContext(Dispatchers.IO) {
        // Picks the saved variant among the installed ones; null when none of them fits.
        val variant = LlmModelChoice.pick(
            settings.llmModelVariant,
            null,
            modelDownloadManager.installedLlmVariants(),
        ) ?: return@withContext null
        // The file name comes from the picked variant's config, so the path is for an installed
        // variant.
        modelDownloadManager.getLlmModelPath(modelConfigForVariant(variant).llmFilename)
    }
}
