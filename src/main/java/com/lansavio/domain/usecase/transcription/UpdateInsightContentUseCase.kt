package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.repository.TranscriptionRepository

/**
 * Edit-save entrypoint for a note: stores [title]/[content]/[tasks].
 *
 * @property repository [TranscriptionRepository] performing the content update.
 */
class UpdateInsightContentUseCase(
    private val repository: TranscriptionRepository
) {
    /**
     * Hands the repository's Result back as is; title, content and tasks are not validated here.
     */
    suspend operator fun invoke(
        sessionId: String,
        insightId: String,
        title: String,
        content: String,
        tasks: String
    ): Result<Unit> = repository.saveEditedNote(sessionId, insightId, title, content, tasks)
}
