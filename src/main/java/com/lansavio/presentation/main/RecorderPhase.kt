package com.lansavio.presentation.main

/** The recorder's current mode. */
enum class RecorderPhase {
    /** The recorder is starting. */
    Preparing,

    /** Capture may start. */
    Ready,

    /** A microphone is open. */
    Recording,

    /** A stopped recording is being saved. */
    Saving,

    /** Capture is unavailable and the recorder is inert. */
    Blocked,
}
