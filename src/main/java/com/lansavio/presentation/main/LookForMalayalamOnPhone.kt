package com.lansavio.presentation.main

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileState

/** Whether the Malayalam speech model is on the phone and intact. */
internal class LookForMalayalamOnPhone(private val viewModel: MainViewModel) {
    /**
     * Any state other than Intact counts as not on the phone.
     */
    suspend operator fun invoke(): Boolean =
        viewModel.modelDownloadManager.checkSttModel(SpeechModelId.INDICCONFORMER_ML) == ModelFileState.Intact
}
