package com.lansavio.domain.model

/**
 * One contiguous capture run within a session.
 */
data class AudioRun(val startedAt: Long, val startMs: Long)
