/*
 * Adapts an SttRepository's speech check into a no-argument Boolean function that asks the
 * repository again on each call.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.repository.SttRepository

/**
 * Bound reference to [SttRepository.mayHaveHeardSpeech].
 */
internal class SpeechHeardCheck(private val receiver: SttRepository) : () -> Boolean {
    override fun invoke(): Boolean = receiver.mayHaveHeardSpeech()
}
