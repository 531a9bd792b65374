package com.lansavio.data.speech

import com.lansavio.data.config.SpeechModels
import com.lansavio.data.datasource.ModelDownloadManager
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.repository.SpeechModelRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The installed state of the speech models, as the download manager checks them: only a model
 * whose file is intact is installed.
 */
class InstalledSpeechModels
    @Inject
    constructor(
        private val downloads: ModelDownloadManager,
    ) : SpeechModelRepository {
        // Any state other than Intact, such as a partial or damaged file, counts as not installed.
        override suspend fun isInstalled(model: SpeechModelId): Boolean =
            withContext(Dispatchers.IO) { downloads.checkSttModel(model) == ModelFileState.Intact }

        // Taken from the model table rather than the disk, so it is known before any download.
        override fun sizeBytes(model: SpeechModelId): Long = SpeechModels.of(model).bytes
    }
