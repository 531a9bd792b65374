/*
 * Wraps the repository's speech check as a plain Boolean function; every invocation queries the
 * repository afresh.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.repository.SttRepository

/**
 * Bound reference to [SttRepository.mayHaveHeardSpeech].
 */
internal class SpeechHeardProbe(private val receiver: SttRepository) : () -> Boolean {
    override fun invoke(): Boolean = receiver.mayHaveHeardSpeech()
}
