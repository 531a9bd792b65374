/*
 * Streams one session's details from the repository as a flow, unchanged; its nullable items let
 * collectors receive null instead of a session.
 */
package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.repository.TranscriptionRepository
import kotlinx.coroutines.flow.Flow

class GetSessionDetailsUseCase(
    private val transcriptionRepository: TranscriptionRepository,
) {
    operator fun invoke(sessionId: String): Flow<SessionWithDetails?> =
        transcriptionRepository.getSessionWithDetails(sessionId)
}
