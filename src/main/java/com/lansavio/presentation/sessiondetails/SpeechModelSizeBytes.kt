/*
 * Wraps a speech model repository as a plain function type, so callers can take a model's
 * byte-size lookup as a lambda.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.repository.SpeechModelRepository

/** Forwards to [SpeechModelRepository.sizeBytes]. */
internal class SpeechModelSizeBytes(private val repository: SpeechModelRepository) :
    (SpeechModelId) -> Long {
    /**
     * Nothing is cached here, so each call asks the repository again.
     */
    override fun invoke(id: SpeechModelId): Long = repository.sizeBytes(id)
}
