/*
 * Asks the download manager to check the INDICCONFORMER_ML speech model and returns true only when
 * its state is Intact, false for any other state.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileState

internal suspend fun SessionDetailsViewModel.lookForMalayalamOnPhone(): Boolean {
    return modelDownloadManager.checkSttModel(SpeechModelId.INDICCONFORMER_ML) ==
        ModelFileState.Intact
}
