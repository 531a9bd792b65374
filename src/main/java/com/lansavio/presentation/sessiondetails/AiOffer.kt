package com.lansavio.presentation.sessiondetails

/** What the screen offers about AI. */
enum class AiOffer { NONE, WAITS, READY }
