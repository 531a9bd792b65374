package com.lansavio.domain.repository

import com.lansavio.domain.model.AudioEncoding

/**
 * One retained audio file as a caller sees it, without its contents.
 */
data class AudioFileInfo(
    val sessionId: String,
    val bytes: Long,
    val encoding: AudioEncoding,
    val lastCaptureEndMs: Long?,
    val kept: Boolean,
)
