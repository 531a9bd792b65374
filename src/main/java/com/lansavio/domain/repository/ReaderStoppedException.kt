package com.lansavio.domain.repository

/**
 * The reader is stopping, so it cannot be used. A distinct class so its recipient can tell
 * what happened without parsing a message.
 */
class ReaderStoppedException(message: String) : Exception(message)
