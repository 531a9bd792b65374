package com.lansavio.domain.model

/** Where the download of a model stands. */
sealed interface DownloadState {
    data object Idle : DownloadState
    data class Downloading(val progress: DownloadProgress) : DownloadState
    /** The files are on the phone and are being checked. */
    data class Verifying(val progress: DownloadProgress) : DownloadState
    data class Paused(val reason: PauseReason, val progress: DownloadProgress?) : DownloadState
    data object Completed : DownloadState
    data class Error(val reason: DownloadFailure, val message: String) : DownloadState
}
