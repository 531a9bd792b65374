package com.lansavio.domain.firstrun

/** The events the first-run stages turn on. */
enum class FirstRunEvent {
    /** The download was started. */
    DOWNLOAD_TAPPED,

    /** Setup has finished. */
    SETUP_DONE,

    /** A recording was saved. */
    RECORDING_SAVED,

    /** The speech model's files are missing. */
    SPEECH_GONE,
}
