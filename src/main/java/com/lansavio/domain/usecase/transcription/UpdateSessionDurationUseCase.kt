/*
 * Passes a session's new duration in milliseconds straight to the repository and returns its
 * Result, with no check on the value.
 */
package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.repository.TranscriptionRepository

class UpdateSessionDurationUseCase(
    private val transcriptionRepository: TranscriptionRepository,
) {
    suspend operator fun invoke(sessionId: String, durationMs: Long): Result<Unit> =
        transcriptionRepository.updateSessionDuration(sessionId, durationMs)
}
