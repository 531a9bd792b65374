package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.CategoryRepository
import com.lansavio.domain.repository.TranscriptionRepository
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

/**
 * Re-files a recording under another category. Rewrites only the session's `categoryId` and `mode`,
 * both taken from the target [RecordingCategory].
 */
class ChangeRecordingTypeUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val categoryRepository: CategoryRepository,
) {

    /**
     * Applies [categoryId] to [sessionId]. Reads the session and the category from storage and
     * validates the move against their current state, then persists it via
     * [TranscriptionRepository.setCategory].
     */
    suspend operator fun invoke(sessionId: String, categoryId: String): Outcome {
        return try {
            // Takes only the current value of the session flow, so the checks below run on one
            // snapshot.
            val session: TranscriptionSession? = transcriptionRepository.getSession(sessionId).first()
            val category: RecordingCategory? = categoryRepository.get(categoryId)
            if (session == null || category == null) return Outcome.Refused

            // A real-time-translation session or target category is never filed.
            if (session.mode == RecordingMode.REAL_TIME_TRANSLATION ||
                category.mode == RecordingMode.REAL_TIME_TRANSLATION
            ) {
                return Outcome.Refused
            }
            // Both id and mode must match. A session under the same id but with another mode is
            // still rewritten.
            if (session.categoryId == category.id && session.mode == category.mode) {
                return Outcome.Unchanged
            }

            // getOrThrow turns a failed write into an exception that is caught below as Failed. A
            // false result means the store declined, which maps to Refused.
            val updated = transcriptionRepository.setCategory(sessionId, category.id, category.mode).getOrThrow()
            if (updated) Outcome.Changed(category) else Outcome.Refused
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as Failed.
            // This catch must stay before the general Exception catch.
            throw e
        } catch (e: Exception) {
            Outcome.Failed(e)
        }
    }

    sealed interface Outcome {
        /** The filing changed; [category] is the category it moved to. */
        data class Changed(val category: RecordingCategory) : Outcome

        /** Already filed under the category with the same mode — nothing to do. */
        data object Unchanged : Outcome

        /** The move is not applicable (session/category missing, either side real-time translation, or the store declined the rewrite). */
        data object Refused : Outcome

        /** Reading or writing storage failed. */
        data class Failed(val cause: Exception) : Outcome
    }

    companion object {
        /**
         * The categories a session in [mode] may be re-filed under, preserving [categories]' order. Empty for
         * an unknown session or a real-time-translation session.
         */
        fun choices(
            mode: RecordingMode?,
            categories: List<RecordingCategory>,
        ): List<RecordingCategory> {
            if (mode == null || mode == RecordingMode.REAL_TIME_TRANSLATION) return emptyList()
            // The session's current category is not excluded, and filter keeps the input order.
            return categories.filter { it.mode != RecordingMode.REAL_TIME_TRANSLATION }
        }
    }
}
