package com.lansavio.domain.model

/**
 * A download or install failure, carrying its [failure] classification — so a consumer
 * can tell what went wrong without parsing [message] or the cause text.
 */
class DownloadException(
    val failure: DownloadFailure,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
