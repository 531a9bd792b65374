package com.lansavio.domain.repository

/**
 * Thrown when a line could not be read, whatever the reason.
 */
class LineNotReadException(message: String, cause: Throwable? = null) : Exception(message, cause)
