package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.RecordingAudioRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository

import kotlinx.coroutines.flow.first

/**
 * The cleanup of old near-silent recordings.
 *
 * Deletion rule (all of these): the recording has no notes, no
 * speech, no todos and no saved audio, AND its last change is older
 * than [MIN_AGE_MS].
 */
class DeleteSilentRecordingsUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val todoRepository: TodoRepository,
    private val audioRepository: RecordingAudioRepository,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * @return how many recordings were deleted
     */
    suspend operator fun invoke(): Int {
        // With now() at 7,200,000 ms, only recordings last changed at or before 3,600,000 ms
        // qualify.
        val endedBefore = now() - MIN_AGE_MS
        var deleted = 0
        val sessions = transcriptionRepository.getAllSessions().first()
        for (item in sessions) {
            val session = item.session
            if (item.hasNotes) continue
            if (lastChange(session) > endedBefore) continue
            val segments = transcriptionRepository.getSegmentsBySession(session.id).first()
            // A recording with no segments counts as holding no speech.
            val hasSpeech = segments.any { DiscardSilentRecordingUseCase.holdsSpeech(it.text) }
            if (hasSpeech) continue
            val todos = todoRepository.observeForSession(session.id).first()
            if (todos.isNotEmpty()) continue
            // Recordings with saved audio are kept
            if (audioRepository.hasAudio(session.id)) continue
            // A failed delete throws and ends the loop; recordings already deleted stay deleted,
            // but no count is returned.
            transcriptionRepository.deleteSession(session.id).getOrThrow()
            deleted++
        }
        return deleted
    }

    /** When the recording last changed: the audio's end (start +
     *  duration) or the last save, whichever is newer. */
    private fun lastChange(session: TranscriptionSession): Long =
        maxOf(
            session.createdAt + session.durationMs,
            session.lastModifiedAt,
        )

    companion object {
        /** How long a recording must stay unchanged before it may be
         *  deleted: one hour. */
        const val MIN_AGE_MS = 60 * 60 * 1_000L
    }
}
