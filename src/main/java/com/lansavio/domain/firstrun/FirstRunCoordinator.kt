package com.lansavio.domain.firstrun

import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the first-run setup and exposes its state.
 */
interface FirstRunCoordinator {
    /**
     * A StateFlow always holds a value, so a new collector gets the latest snapshot at once
     * instead of waiting for a change.
     */
    val state: StateFlow<FirstRunSnapshot>

    fun start()

    fun resume()

    /** Start the downloads, optionally with Malayalam and over mobile data. */
    fun download(malayalam: Boolean, useMobileData: Boolean)

    fun retry(part: FirstRunPart)

    /** Continue this part's download over mobile data. */
    fun useMobileData(part: FirstRunPart)

    fun pause()

    /** Called once a recording has been saved. */
    fun recordingSaved()

    fun lookAround()

    /** Ask for the bigger AI model. */
    fun getBiggerModel()
}
