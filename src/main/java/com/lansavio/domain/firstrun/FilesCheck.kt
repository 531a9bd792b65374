package com.lansavio.domain.firstrun

/** What reading a file of ours back proved about it. */
enum class FilesCheck {
    /** The file is what was downloaded. */
    PASSED,
    /** The file is not what was downloaded. */
    FAILED,

    /** The check could not finish in time; this is not a failure. */
    NOT_NOW,
}
