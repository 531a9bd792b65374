package com.lansavio.domain.usecase.stt

/**
 * Result of transcribing a record's existing audio again.
 */
enum class TranscribeAgainOutcome {

    /** A fresh transcription of the same audio replaced the record's text. */
    Replaced,

    /** The audio was transcribed, but said nothing. */
    NoSpeech,

    /** There was no usable audio to transcribe. */
    NoAudio,
}
