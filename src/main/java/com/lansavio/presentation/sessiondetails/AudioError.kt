package com.lansavio.presentation.sessiondetails

/** The audio card's failures. */
enum class AudioError { Playback, TranscribeFailed, NoSpeech, AiBusy, Keep, Delete }
