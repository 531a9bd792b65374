package com.lansavio.data.firstrun

import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunPlan
import com.lansavio.domain.firstrun.FirstRunStage

/**
 * The stored first-run state, kept as a single value.
 */
data class StoredFirstRun(
    val stage: FirstRunStage = FirstRunStage.GET_READY,
    val stageAtMs: Long = 0,
    val lookedAround: Boolean = false,
    /** True unless the user has turned it off. */
    val malayalamWanted: Boolean = true,
    /** When the user gave consent. */
    val consentAtMs: Long = 0,
    /**
     * Whether mobile data was allowed for setup. [mobileOkParts] holds the parts
     * it was allowed for.
     */
    val mobileOkForSetup: Boolean = false,
    val mobileOkParts: Set<FirstRunPart> = emptySet(),
    /** The user has paused first-run. */
    val userPaused: Boolean = false,
    // One-time markers, so each threshold is only acted on once.
    val firstRecordingSaved: Boolean = false,
    val aiDownloadStarted: Boolean = false,
    /** The device's plan, or null if none has been set yet. */
    val plan: FirstRunPlan? = null,
)
