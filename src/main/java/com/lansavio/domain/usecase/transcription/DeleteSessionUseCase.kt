package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.todo.AnswerLog
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DeleteSessionUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val finishingQueue: FinishingQueue,
    private val llmRepository: LlmRepository,
    private val answerLog: AnswerLog = AnswerLog.NONE,
) {
    /**
     * NonCancellable lets the cancel, delete and hand-back all finish even if the caller is
     * cancelled midway.
     */
    suspend operator fun invoke(sessionId: String): Result<Unit> = withContext(NonCancellable) {
        // Stop any finishing job for this session before deleting it. If the
        // delete then fails, the session is handed back to the queue.
        val finishing = finishingQueue.statuses.value.any { it.sessionId == sessionId }
        // The status is read before cancel, so the check reflects whether a job was running.
        finishingQueue.cancel(sessionId)

        val result = transcriptionRepository.deleteSession(sessionId)
        if (result.isSuccess) {
            // The answer log is cleared only after a successful delete.
            answerLog.forget(sessionId)

            // Only cleared once the delete has succeeded.
            forgetPromptCache()
        }

        // A job is re-queued only if one was stopped and the delete failed.
        if (result.isFailure && finishing) {
            finishingQueue.handOff(sessionId, false)
        }
        result
    }

    private fun forgetPromptCache() {
        try {
            // Errors here are ignored, so the delete result is returned either way.
            llmRepository.forgetPromptCache()
        } catch (e: Exception) {
            // Best-effort.
        }
    }
}
