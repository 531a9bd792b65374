/*
 * Checks again the on-phone file state of the one speech model fixed at construction, through the
 * view model's download manager.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileState

internal class LookAgainSpeechModelCheck(
    private val viewModel: MainViewModel,
    private val speechModelId: SpeechModelId
) {
    suspend operator fun invoke(): ModelFileState = viewModel.modelDownloadManager.checkSttModel(speechModelId)
}
