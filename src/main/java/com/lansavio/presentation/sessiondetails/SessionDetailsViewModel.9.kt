package com.lansavio.presentation.sessiondetails

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.LlmModelChoice
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.usecase.llm.FinishingModel

/**
 * AppGraph members delegate to appGraph, which defaults to Graph.
 */
class SessionDetailsViewModel internal constructor(
    private val sessionContentHandler: SessionContentHandler,
    private val updateSession: UpdateSessionUseCase,
    private val deleteSession: DeleteSessionUseCase,
    private val getAllSessions: GetAllSessionsUseCase,
    private val saveTranscript: SaveTranscriptUseCase,
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val modelDownloadManager: ModelDownloadManager,
    private val transcriptionRepository: TranscriptionRepository,
    private val generateTitleUseCase: GenerateTitleUseCase,
    appGraph: AppGraph = Graph,
) : ViewModel(), AppGraph by appGraph {

    companion object {
        private const val TAG = "SessionDetailsVM"
    }

    private fun logModel(work: String, model: FinishingModel) {
        // FellBack logs at warning level with its cause; work gets a lowercase first letter to fit
        // mid-sentence, so "Summarizing" reads "summarizing".
        when (model) {
            FinishingModel.Live -> Log.i(TAG, "$work on the live model")
            FinishingModel.Switched -> Log.i(TAG, "$work on Gemma 4 E2B")
            is FinishingModel.FellBack -> Log.w(
                TAG,
                "Gemma 4 E2B could not be loaded, ${work.replaceFirstChar(Char::lowercaseChar)} on the live model",
                model.cause,
            )
        }
    }

    private suspend fun releaseModel() {
        // An Exception from cleanup is only logged and not rethrown, so a failed release never
        // ends the caller's work.
        try {
            llmRepository.cleanup()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing the LLM after the work of the recording's page", e)
        }
    }

    // Path of the installed LLM variant chosen for the settings, or null when none is installed.
    private fun installedModelPath(settings: AppSettings): String? {
        // When pick yields no variant, null returns at once and the download manager is never
        // asked for a path.
        val variant = LlmModelChoice.pick(
            settings.llmModelVariant,
            null,
            modelDownloadManager.installedLlmVariants(),
        ) ?: return null
        return modelDownloadManager.getLlmModelPath(modelConfigForVariant(variant).llmFilename)
    }
}
