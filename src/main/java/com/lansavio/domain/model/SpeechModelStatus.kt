package com.lansavio.domain.model

/** How a speech model stands on the phone. */
sealed interface SpeechModelStatus {
    data object NotInstalled : SpeechModelStatus
    data class Downloading(val percent: Int) : SpeechModelStatus
    data object Paused : SpeechModelStatus
    data object Installed : SpeechModelStatus
    data class Failed(val reason: DownloadFailure) : SpeechModelStatus
}
