/*
 * Exposes the repository's list of sessions as a flow, passing it on unchanged with no filtering
 * or mapping.
 */
package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.repository.TranscriptionRepository
import kotlinx.coroutines.flow.Flow

class GetAllSessionsUseCase(
    private val transcriptionRepository: TranscriptionRepository,
) {
    operator fun invoke(): Flow<List<SessionListItem>> =
        transcriptionRepository.getAllSessions()
}
