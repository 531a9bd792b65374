package com.lansavio.presentation.firstrun

/** User actions during first run. */
interface FirstRunActions {
    fun download()
    fun useMobileData()
    fun waitForWifi()
    fun retry()
    fun pause()
    fun resume()
    /**
     * Takes the wanted value rather than a toggle, so callers pass the final choice.
     */
    fun setMalayalam(wanted: Boolean)

    fun lookAround()

    /** The OS answered a microphone request: granted or not, and whether the
     * same ask may be made again. */
    fun microphoneAnswered(granted: Boolean, canAskAgain: Boolean)

    /** Microphone access was checked again outside a request. */
    fun microphoneRechecked(granted: Boolean)
}
