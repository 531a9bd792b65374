/*
 * Renames a session by passing the id and new name straight to the repository and returning its
 * Result unchanged.
 */
package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.repository.TranscriptionRepository

class RenameSessionUseCase(
    private val transcriptionRepository: TranscriptionRepository,
) {
    suspend operator fun invoke(
        sessionId: String,
        newName: String,
    ): Result<Unit> =
        transcriptionRepository.renameSession(sessionId, newName)
}
