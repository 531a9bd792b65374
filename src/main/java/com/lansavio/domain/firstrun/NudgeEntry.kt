package com.lansavio.domain.firstrun

/**
 * A nudge's state together with when it was shown, if ever.
 */
data class NudgeEntry(
    val state: NudgeState = NudgeState.NEVER_SHOWN,
    val shownAtMs: Long? = null,
)
