package com.lansavio.domain.repository

/**
 * The microphone went away.
 */
class MicrophoneLostException(message: String) : IllegalStateException(message)
