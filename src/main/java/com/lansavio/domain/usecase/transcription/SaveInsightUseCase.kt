/*
 * Saves one insight by handing it unchanged to the repository and returning the repository's
 * Result to the caller.
 */
package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.repository.TranscriptionRepository

class SaveInsightUseCase(
    private val transcriptionRepository: TranscriptionRepository,
) {
    suspend operator fun invoke(insight: LlmInsight): Result<Unit> =
        transcriptionRepository.saveInsight(insight)
}
