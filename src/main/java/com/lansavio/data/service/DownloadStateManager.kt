package com.lansavio.data.service

import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.SpeechModelId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where each model download stands, shared by the screens, the first run and the download
 * service. Each job serves one model at a time; the model flows name the one it serves, or null
 * before it ever ran. Only [AndroidDownloadManager] writes them.
 */
@Singleton
class DownloadStateManager @Inject constructor() {
    internal val stt = MutableStateFlow<DownloadState>(DownloadState.Idle)
    internal val sttFor = MutableStateFlow<SpeechModelId?>(null)
    internal val llm = MutableStateFlow<DownloadState>(DownloadState.Idle)
    internal val llmFor = MutableStateFlow<LlmModelVariant?>(null)
    internal val reader = MutableStateFlow<DownloadState>(DownloadState.Idle)
    internal val readerFor = MutableStateFlow<ReaderModelId?>(null)
    internal val vocabulary = MutableStateFlow<DownloadState>(DownloadState.Idle)

    val sttDownloadState: StateFlow<DownloadState> = stt.asStateFlow()
    val sttModel: StateFlow<SpeechModelId?> = sttFor.asStateFlow()
    val llmDownloadState: StateFlow<DownloadState> = llm.asStateFlow()
    val llmVariant: StateFlow<LlmModelVariant?> = llmFor.asStateFlow()
    val readerDownloadState: StateFlow<DownloadState> = reader.asStateFlow()
    val readerModel: StateFlow<ReaderModelId?> = readerFor.asStateFlow()
    val vocabularyDownloadState: StateFlow<DownloadState> = vocabulary.asStateFlow()
}
