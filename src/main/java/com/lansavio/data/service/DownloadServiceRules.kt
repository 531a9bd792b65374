package com.lansavio.data.service

import com.lansavio.domain.model.DownloadProgress
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.PauseReason

/**
 * When the download service must stay in the foreground, and which progress it shows.
 *
 * A progress exists while a model is downloading, verifying or paused; it is null at Idle, on a
 * completion and on an error.
 */
object DownloadServiceRules {
    /** Whether a model is actually being prepared right now, a pause excluded. */
    fun isRunning(state: DownloadState): Boolean =
        when (state) {
            is DownloadState.Downloading,
            is DownloadState.Verifying,
            -> true
            is DownloadState.Paused,
            DownloadState.Idle,
            DownloadState.Completed,
            is DownloadState.Error,
            -> false
        }

    /**
     * A pause keeps the service alive unless the user paused the download or it is blocked.
     */
    fun keepsServiceRunning(state: DownloadState): Boolean =
        when (state) {
            is DownloadState.Downloading,
            is DownloadState.Verifying,
            -> true
            is DownloadState.Paused -> state.reason != PauseReason.USER && state.reason != PauseReason.BLOCKED
            // Idle, a completion and an error leave nothing to prepare, so the service may stop.
            DownloadState.Idle,
            DownloadState.Completed,
            is DownloadState.Error,
            -> false
        }

    fun progressOf(state: DownloadState): DownloadProgress? =
        when (state) {
            is DownloadState.Downloading -> state.progress
            is DownloadState.Verifying -> state.progress
            is DownloadState.Paused -> state.progress
            // No else branch, so adding a new state fails to compile until every rule here handles
            // it.
            DownloadState.Idle,
            DownloadState.Completed,
            is DownloadState.Error,
            -> null
        }
}
