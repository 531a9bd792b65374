package com.lansavio.domain.firstrun

import com.lansavio.domain.model.DownloadProgress
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.PauseReason

import kotlin.Unit

import kotlinx.coroutines.flow.Flow

/**
 * The download control as the first-run coordinator needs it.
 */
interface FirstRunDownloads {
    /**
     * Emits only Unit and carries no details, so after each emission a caller has to read
     * state(part) again for every part it needs.
     */
    val changes: Flow<Unit>
    fun state(part: FirstRunPart): DownloadState
    fun busyWithOther(part: FirstRunPart): Boolean
    fun start(part: FirstRunPart)
    fun stop(part: FirstRunPart)
    fun hold(part: FirstRunPart, reason: PauseReason, progress: DownloadProgress)

    /** Hold downloads while a recording runs; [busy] tells whether something else already holds them. */
    fun holdForRecording(busy: Boolean)

    fun keepInForeground()
}
