package com.lansavio.domain.usecase.stt

/** Transcription time model: a fixed cost plus a cost per second of audio. */
data class TranscribeTime(val fixedMs: Long, val msPerAudioSecond: Long)
