package com.lansavio.ui.screens

import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.SpeechModelId

/** All the speech-model and LLM actions a screen that manages models needs,
 *  bundled into one holder. */
class ModelActions(
    val onDownloadSpeech: (SpeechModelId) -> Unit,
    val onPauseSpeech: () -> Unit,
    val onAskDeleteSpeech: (SpeechModelId) -> Unit,
    val onAskDownloadSpeechAgain: () -> Unit,
    val onChooseAfterStop: () -> Unit,
    val onEditWords: () -> Unit,
    val onRetryVocabulary: () -> Unit,
    val onDownload: (LlmModelVariant) -> Unit,
    val onResume: (LlmModelVariant) -> Unit,
    val onPause: () -> Unit,
    val onSelect: (LlmModelVariant) -> Unit,
    val onAskDelete: (LlmModelVariant) -> Unit,
    val onFinishingModel: (Boolean) -> Unit,
)
