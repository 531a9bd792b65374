package com.lansavio.presentation.sessiondetails

/** The audio card's notices when an audio action completes. */
enum class AudioNotice { Transcribed, Kept, Unkept, Deleted, TranscribeStopped, TextToMakeAgain }
