package com.lansavio.domain.model

/**
 * Which part of a session a search hit matched.
 */
enum class SearchMatchSource {
    TRANSCRIPTION,
    INSIGHT,

    /** The session's name. */
    SESSION_NAME,

    /** Where the session was recorded. */
    PLACE,
}
