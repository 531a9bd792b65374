/*
 * Turns a model's installed flag, the shared download state and its partial byte count into the
 * status shown for a speech model or an AI variant. Each function compares the model with the one
 * the download is about, so a download for another model leaves this one's status untouched.
 */
package com.lansavio.domain.model

/**
 * Maps a model's installed and download state to the status shown for it.
 *
 * A download's state only applies to the model the download is about; partially
 * downloaded bytes make a model `Paused`.
 */
object ModelStatusRules {

    fun speechModel(
        model: SpeechModelId,
        installed: Boolean,
        download: DownloadState,
        downloadModel: SpeechModelId?,
        downloadedBytes: Long,
    ): SpeechModelStatus {
        // A null downloadModel never matches, so with no active download the download state is
        // ignored.
        val downloadIsAboutThis = model == downloadModel
        return when {
            downloadIsAboutThis && download is DownloadState.Downloading ->
                SpeechModelStatus.Downloading(download.progress.percentage)
            downloadIsAboutThis && download is DownloadState.Verifying ->
                SpeechModelStatus.Downloading(download.progress.percentage)
            downloadIsAboutThis && download is DownloadState.Error ->
                SpeechModelStatus.Failed(download.reason)
            // Checked after the download cases, so an installed speech model that is being
            // downloaded again shows Downloading; ai checks installed first.
            installed -> SpeechModelStatus.Installed
            downloadedBytes > 0L -> SpeechModelStatus.Paused
            else -> SpeechModelStatus.NotInstalled
        }
    }

    fun ai(
        variant: LlmModelVariant,
        selected: LlmModelVariant,
        installed: Boolean,
        download: DownloadState,
        downloadVariant: LlmModelVariant?,
        partialBytes: Long,
    ): AiModelStatus {
        val downloadIsAboutThis = variant == downloadVariant
        return when {
            // Installed wins over any download state, and the flag marks whether this variant is
            // the selected one.
            installed -> AiModelStatus.Installed(variant == selected)
            downloadIsAboutThis && download is DownloadState.Downloading ->
                AiModelStatus.Downloading(download.progress.percentage)
            downloadIsAboutThis && download is DownloadState.Verifying ->
                AiModelStatus.Downloading(download.progress.percentage)
            downloadIsAboutThis && download is DownloadState.Error ->
                AiModelStatus.Failed(download.reason)
            partialBytes > 0L -> AiModelStatus.Paused
            else -> AiModelStatus.NotInstalled
        }
    }
}
