package com.lansavio.domain.repository

/**
 * Speech was left running after a stop. An [IllegalStateException], but distinct so its
 * recipient names the contract instead of a bare "Check failed".
 */
class SpeechLeftForAfterStopException(message: String) : IllegalStateException(message)
