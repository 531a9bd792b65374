package com.lansavio.presentation.settings

import com.lansavio.data.config.modelConfigForVariant
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.LlmModelChoice
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.repository.SettingsRepository
import kotlinx.coroutines.flow.first

/**
 * Deletes a model's files and adjusts any setting that still points at it.
 *
 * Each removal returns the resulting [SettingChange], or null when the removed model was not the one
 * chosen in the settings and nothing else changed.
 */
class ModelRemoval(
    private val modelDownloadManager: ModelDownloadManager,
    private val settingsRepository: SettingsRepository,
    private val editor: SettingsEditor,
    /** The recommended variant, consulted when picking a replacement for a removed AI model. */
    private val recommended: () -> LlmModelVariant,
) {

    /**
     * Files are deleted before settings are read, so the model is removed even when no setting
     * pointed at it. Only the after-stop transcription setting is adjusted here.
     */
    suspend fun removeSpeech(model: SpeechModelId): SettingChange? {
        modelDownloadManager.deleteSttModel(model)

        // Removing the Malayalam model also removes every reader model.
        if (model == SpeechModelId.INDICCONFORMER_ML)
            ReaderModelId.values().forEach { modelDownloadManager.deleteReaderModel(it) }

        val settings = settingsRepository.settings.first()
        if (settings.transcribeAfterStop != model) return null
        editor.update { it.withoutSpeechModel(model) }
        return SettingChange.BetterTranscriptOff
    }

    suspend fun removeAi(variant: LlmModelVariant): SettingChange? {
        val config = modelConfigForVariant(variant)
        modelDownloadManager.deleteLlmModel(config.llmFilename)
        val settings = settingsRepository.settings.first()
        // Another variant is selected, so its settings are left untouched and only the files were
        // removed.
        if (settings.llmModelVariant != variant) return null

        // Fall back to another installed variant, if any is left.
        val fallback = LlmModelChoice.pick(variant, recommended(), modelDownloadManager.installedLlmVariants())

        // No other installed variant is left, so the model path is cleared and notes stop.
        if (fallback == null) {
            editor.clearLlmModelPath()
            return SettingChange.NoNotes
        }

        val path = modelDownloadManager.getLlmModelPath(modelConfigForVariant(fallback).llmFilename)
            ?: return SettingChange.NoNotes
        // Path and variant are written in one update so they always name the same file.
        editor.update { it.copy(llmModelPath = path, llmModelVariant = fallback) }
        return SettingChange.NotesBy(fallback)
    }
}
