/*
 * Lets a segment's text be replaced only when the new text is not blank; other text goes to the
 * repository.
 */
package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.repository.TranscriptionRepository

class UpdateSegmentTextUseCase(
    private val repository: TranscriptionRepository,
) {
    /**
     * Whitespace-only text such as "  " fails here too, with no repository call.
     */
    suspend operator fun invoke(segmentId: String, newText: String): Result<Unit> =
        if (newText.isBlank()) Result.failure(IllegalArgumentException("A line can't be stored without text"))
        else repository.updateSegmentText(segmentId, newText)
}
