package com.lansavio.domain.model

/** An audio span, in milliseconds. */
data class AudioSpan(val startMs: Long, val endMs: Long)
