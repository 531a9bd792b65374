package com.lansavio.domain.usecase.finish

import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.TranscriptionRepository
import kotlinx.coroutines.flow.first

/**
 * Deletes a recorded session that holds no speech.
 *
 * Returns `true` when the session was deleted, `false` when it was kept.
 *
 * A session is kept when it was heard, when it no longer exists, or when any of its transcript
 * segments holds a letter or digit. When the session may lack speech or was not captured, it is
 * also kept if it has a duration or still has audio on disk.
 */
class DiscardSilentRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val audioRepository: RecordingAudioRepository,
) {

    suspend operator fun invoke(
        sessionId: String,
        captured: Boolean,
        heard: Boolean = false,
        mayLackSpeech: Boolean = false,
    ): Result<Boolean> {
        // Heard sessions are kept without reading either repository.
        if (heard) return Result.success(false)

        val session = transcriptionRepository.getSession(sessionId).first()
            ?: return Result.success(false)

        // In strict mode a duration or audio on disk is enough to keep the session, even with no
        // transcript text.
        val strict = mayLackSpeech || !captured
        if (strict && session.durationMs > 0L) return Result.success(false)

        val segments = transcriptionRepository.getSegmentsBySession(sessionId).first()
        if (segments.any { holdsSpeech(it.text) }) return Result.success(false)

        if (strict && audioRepository.hasAudio(sessionId)) return Result.success(false)

        // A failed delete comes back as a failure, not as false; only a completed delete yields
        // true.
        return transcriptionRepository.deleteSession(sessionId).map { true }
    }

    companion object {

        /** Letters and digits, in any script — not punctuation, not spacing. */
        fun holdsSpeech(text: String): Boolean =
            text.codePoints().anyMatch { Character.isLetterOrDigit(it) }
    }
}
