package com.lansavio.ui.screens

/**
 * Whether the screen is kept on during a recording: only while recording,
 * with the setting on, and not over the lock screen.
 */
object RecordingScreenOn {

    /**
     * Whether the screen is kept on while the lock screen is showing. It is not.
     */
    const val KEEPS_ON_OVER_LOCK_SCREEN = false

    /**
     * While the constant is false, a locked screen always turns keeping-on off.
     */
    fun keeps(
        recording: Boolean,
        setting: Boolean,
        locked: Boolean,
    ): Boolean = recording && setting && !(locked && !KEEPS_ON_OVER_LOCK_SCREEN)
}
