package com.lansavio.domain.repository

/**
 * The read started and then did not finish.
 *
 * @param cause the underlying failure, if any.
 */
class ReaderFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)
