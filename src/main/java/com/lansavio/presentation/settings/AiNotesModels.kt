package com.lansavio.presentation.settings

import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.PauseReason

/** Whether a model that writes live notes is available. */
enum class AiNotesModels {
    /** A model that writes live notes is installed. */
    READY,
    /** A model that writes live notes is being downloaded. */
    ON_ITS_WAY,
    /** No model that writes live notes, and none coming. */
    MISSING,
    /** No model that writes live notes, but another model is installed. */
    MISSING_BESIDE_FINISHING_MODEL;

    companion object {
        fun of(
            installed: Set<LlmModelVariant>,
            download: DownloadState = DownloadState.Idle,
            downloadVariant: LlmModelVariant? = null,
        ): AiNotesModels = when {
            // Checked first, so an installed live-notes model gives READY even while another
            // download runs.
            installed.any { it.writesLiveNotes } -> READY
            // Only a download of a live-notes model counts here. A download the user paused falls
            // through to the lines below.
            downloadVariant?.writesLiveNotes == true && onItsWay(download) -> ON_ITS_WAY
            // Reached only when every installed model lacks live notes.
            installed.isNotEmpty() -> MISSING_BESIDE_FINISHING_MODEL
            else -> MISSING
        }

        /** Downloading, verifying, or paused for a reason other than the user. */
        private fun onItsWay(download: DownloadState): Boolean =
            download is DownloadState.Downloading ||
                    download is DownloadState.Verifying ||
                    (download is DownloadState.Paused && download.reason != PauseReason.USER)
    }
}
