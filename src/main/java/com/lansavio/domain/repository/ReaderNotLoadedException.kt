package com.lansavio.domain.repository

/**
 * There is no model loaded to read with.
 *
 * @param why which part was missing.
 */
class ReaderNotLoadedException(val why: Why, message: String) : Exception(message) {
    /**
     * Callers can branch on [why] instead of parsing the message.
     */
    enum class Why {
        NOT_ON_PHONE,
        CAPTURE,
        SPEECH_MODEL,
        AI_MODEL,
    }
}
