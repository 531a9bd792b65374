package com.lansavio.domain.model

/** How far a download is. */
data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val percentage: Int,
    /** True while downloaded bytes are being checked against their pin rather than still moving. */
    val verifying: Boolean = false,
)
