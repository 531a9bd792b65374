package com.lansavio.presentation.firstrun

/** What the first-run footer button does. */
enum class FirstRunFooter {
    /**
     * Exactly one value applies at a time, so the footer shows one action.
     */
    DOWNLOAD,
    OPEN_STORAGE_SETTINGS,
    TRY_AGAIN,
    ALLOW_MICROPHONE,
    OPEN_APP_SETTINGS,
    RECORD,
}
