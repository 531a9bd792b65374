package com.lansavio.domain.repository

/**
 * The speech model could not be used. An [IllegalStateException] so callers that already treat
 * it as a load failure need no new handling.
 */
class SpeechModelLoadException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
