package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.language.MalayalamText
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.DiscardSilentRecordingUseCase

class SaveSegmentUseCase(
    private val transcriptionRepository: TranscriptionRepository,
) {
    suspend operator fun invoke(segment: TranscriptionSegment): Result<Unit> {
        // Complete segments are stored with cleaned text.
        val stored =
            if (segment.isComplete) {
                // Only complete segments are cleaned; partial text is kept as received.
                segment.copy(text = MalayalamText.clean(segment.text))
            } else {
                segment
            }
        // A segment without speech is not stored, but still counts as saved.
        if (!DiscardSilentRecordingUseCase.holdsSpeech(stored.text)) {
            // The speech check runs on the cleaned text. A segment with no speech after cleaning
            // is dropped but reported as a success.
            return Result.success(Unit)
        }
        return transcriptionRepository.saveSegment(stored)
    }
}
