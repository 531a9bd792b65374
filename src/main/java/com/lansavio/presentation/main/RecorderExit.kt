package com.lansavio.presentation.main

/** How the recorder screen is left. */
enum class RecorderExit {
    /** Go to the home screen. */
    HOME,
    /** Return to where the recorder was opened from. */
    BACK,
    /** Recording stopped without anything said. */
    NOTHING_SAID,
    /** The recording was replaced by another one. */
    REPLACED,
}
