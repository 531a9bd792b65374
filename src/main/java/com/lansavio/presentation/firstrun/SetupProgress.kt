package com.lansavio.presentation.firstrun

import com.lansavio.domain.firstrun.FirstRunPart

/**
 * Where the download is, as this screen sees it.
 */
data class SetupProgress(
    val part: FirstRunPart,
    val bytesDone: Long,
    val bytesTotal: Long,
    val minutesLeft: Int? = null,

    /** Between finishing a part and being handed the next, where there is no number yet. */
    val checking: Boolean = false,

    /** The download is stopped, holding everything already downloaded. */
    val paused: Boolean = false,

    /** Bytes the download resumed from, if it resumed. */
    val resumedFromBytes: Long? = null,
) {
    /**
     * Multiplies before dividing to keep whole percents: 1,500 of 4,000 bytes gives 37. A total of
     * zero gives 0, and overshoot is clamped to 100.
     */
    val percent: Int
        get() = if (bytesTotal > 0) ((bytesDone * 100) / bytesTotal).toInt().coerceIn(0, 100) else 0

    val fraction: Float
        get() = if (bytesTotal > 0) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f

    /**
     * Never negative, even when bytesDone passes bytesTotal.
     */
    val bytesLeft: Long
        get() = (bytesTotal - bytesDone).coerceAtLeast(0)
}
