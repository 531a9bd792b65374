/*
 * An internal LoadStoppedForMemoryException subtype that carries a message and an optional cause.
 */
package com.lansavio.data.monitor

import com.lansavio.domain.repository.LoadStoppedForMemoryException

internal class PacedLoadStoppedException(
    message: String,
    cause: Throwable? = null,
) : LoadStoppedForMemoryException(message, cause)
