package com.lansavio.domain.repository

import java.io.IOException

/**
 * Loading stopped because the model did not fit in memory.
 */
open class LoadStoppedForMemoryException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
