package com.lansavio.domain.model

/** A line heard in an audio file, with its place in the audio. */
data class SpokenLine(val text: String, val span: AudioSpan)
