/*
 * A closed set of states, so a when over a status must handle each one; Downloading and Failed
 * carry their detail.
 */
package com.lansavio.domain.model

/** Download/install state of the on-device AI model. */
sealed interface AiModelStatus {
    data object NotInstalled : AiModelStatus
    data class Downloading(val percent: Int) : AiModelStatus
    data object Paused : AiModelStatus
    data class Installed(val inUse: Boolean) : AiModelStatus
    data class Failed(val reason: DownloadFailure) : AiModelStatus
}
