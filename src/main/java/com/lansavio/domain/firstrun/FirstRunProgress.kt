package com.lansavio.domain.firstrun

import com.lansavio.domain.model.DownloadState

/**
 * Progress of one first-run download, as shown on the first-run card.
 */
data class FirstRunProgress(
    val part: FirstRunPart,
    val state: DownloadState,
    val bytesDone: Long,
    val bytesTotal: Long,
    /** A remaining-time estimate, or null when there is none. */
    val minutesLeft: Int? = null,
    /**
     * Where an interrupted download was picked up again. Null when there is
     * nothing to resume.
     */
    val resumedFromBytes: Long? = null
)
