package com.lansavio.domain.usecase.todo

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.ReminderScheduler
import com.lansavio.domain.usecase.finish.readingLanguage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Extracts to-dos from one transcription session and, unless told otherwise, saves them. Any
 * failure here is caught and reported as [Outcome.Failed], so it never sinks the finishing of a
 * session; cancellation still propagates.
 *
 * [replacing] holds the ids of to-dos this run replaces: they are left out of the known list and
 * handed to [takeAway] in the same non-cancellable block that stores the fresh to-dos.
 *
 * [readings] selects what the extraction reads: the readable lines (true) or only what was said
 * (false).
 */
class ExtractSessionTodosUseCase(
    private val settingsRepository: SettingsRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val todoRepository: TodoRepository,
    private val extractTodos: ExtractTodosUseCase,
    private val reminderScheduler: ReminderScheduler,
    private val notesLanguage: NotesLanguageResolver,
) {

    sealed interface Outcome {
        /** [count] to-dos were saved this run (or found, when not storing); [ideas] and
         * [suggested] count them by status, and [overCap] comes from the extraction. */
        data class Found(
            val count: Int,
            val ideas: Int = 0,
            val suggested: Int = 0,
            val overCap: Int = 0,
        ) : Outcome

        /** Nothing to analyse: no text, no LLM, or the session vanished. */
        data object Skipped : Outcome

        /**
         * No verdict: the extraction failed, or a replacing run got no answer. Callers must not
         * treat the session as reviewed.
         */
        data object Failed : Outcome
    }

    suspend operator fun invoke(
        sessionId: String,
        replacing: Set<String> = emptySet(),
        store: Boolean = true,
        readings: Boolean = true,
        takeAway: suspend (Set<String>) -> Unit = {},
    ): Outcome {
        // Kept outside work() so the finally block sees how many upserts committed, even when
        // work() throws partway through the saves or inside takeAway.
        var stored = 0
        suspend fun work(): Outcome {
            val settings = settingsRepository.getSettings().first()
            if (!settings.llmEnabled) return Outcome.Skipped

            val session = transcriptionRepository.getSession(sessionId).first() ?: return Outcome.Skipped
            val lines = transcriptionRepository.getLinesWithReadings(sessionId)
            // Only completed, non-blank lines count; the language is detected from what was said.
            val spoken = lines.said.filter { it.isComplete && it.text.isNotBlank() }
            // With readings false, segments and spoken are the same list. Otherwise the extraction
            // may read lines that the language detection never sees.
            val segments = if (readings) lines.readable.filter { it.isComplete && it.text.isNotBlank() } else spoken
            if (segments.isEmpty()) return Outcome.Skipped

            val language = readingLanguage(notesLanguage, session, spoken.joinToString(" ") { it.text })
            val zone = ExtractTodosUseCase.zoneOf(session.zoneId)

            // To-dos the extraction should already know about, minus the ones being replaced.
            val knownList = (if (store) known(sessionId, session.createdAt)
                            else knownAtFinishing(session))
                                .filter { it.id !in replacing }
            // Real-time translation sessions are never cloud eligible.
            val cloudEligible = session.mode != RecordingMode.REAL_TIME_TRANSLATION
            val found = extractTodos(
                sessionId = sessionId, segments = segments, zone = zone, languageCode = language,
                existingTodos = knownList,
                asSaid = if (readings) lines.saidOfRead else emptyMap(),
            )

            // With ids to replace, a pass that got no answer must not take them away.
            if (replacing.isNotEmpty() && !found.answered) return Outcome.Failed

            // The saves and the caller's take-away run together and cannot be cancelled halfway;
            // every committed upsert is counted so reminders get rearmed.
            if (store) withContext(NonCancellable) {
                for (todo in found.todos) {
                    todoRepository.upsert(todo)
                    stored++
                }
                // Runs only after every upsert has returned, so replaced ids are taken away only
                // once all fresh to-dos are stored. If an upsert throws, takeAway is skipped and
                // stored holds the committed count.
                if (replacing.isNotEmpty()) takeAway(replacing)
            }
            // When not storing, the count is what the extraction found rather than what was saved.
            return if (store) outcome(found, stored) else outcome(found, found.todos.size)
        }

        // Whatever the outcome, reminders are rearmed once any to-do was stored. Cancellation
        // propagates; any other failure becomes Failed.
        return try {
            work()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Outcome.Failed
        } finally {
            // Runs on success, failure and cancellation alike. With store false, stored stays 0,
            // so no rearm happens.
            if (stored > 0) rearmReminders()
        }
    }

    /**
     * The session's earlier saves merged with open and suggested to-dos and with ideas created
     * within [IDEA_DAYS] before the session started. If reading those fails, only the session's
     * own saves are used.
     */
    private suspend fun known(sessionId: String, sessionStart: Long): List<Todo> {
        val earlier = todoRepository.observeForSession(sessionId).first()
        // 30 × 86,400,000 = 2,592,000,000 ms before the session start. Ideas created exactly at
        // windowStart are kept.
        val windowStart = sessionStart - IDEA_DAYS * DAY_MS
        val archive = try {
            val open = todoRepository.observeOpen().first()
            val suggested = todoRepository.observeSuggested().first()
            val ideas = todoRepository.observeIdeas().first().filter { it.createdAt >= windowStart }
            open + suggested + ideas
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // Dedupe: a re-run must not hand the model the same competitor twice.
        return (earlier + archive).distinctBy { it.id }
    }

    /**
     * Known to-dos from other sessions created no later than this session finished. The finish
     * is the earliest save of this session, or its start plus its duration when it has none.
     */
    private suspend fun knownAtFinishing(session: TranscriptionSession): List<Todo> {
        // known() also returns this session's own saves. Here they only fix the finish time and
        // are filtered out of the result.
        val all = known(session.id, session.createdAt)
        val earlier = all.filter { it.sessionId == session.id }
        // Example: createdAt 1000 and durationMs 500 with no own saves gives 1500. An own save at
        // 1200 gives 1200 instead.
        val finishedAt = earlier.minOfOrNull { it.createdAt }
            ?: (session.createdAt + session.durationMs)
        return all.filter { it.sessionId != session.id && it.createdAt <= finishedAt }
    }

    private fun outcome(found: ExtractTodosUseCase.Found, count: Int): Outcome.Found {
        val ideas = found.todos.count { it.status == TodoStatus.IDEA }
        val suggested = found.todos.count { it.status == TodoStatus.SUGGESTED }
        return Outcome.Found(count, ideas, suggested, found.overCap)
    }

    private suspend fun rearmReminders() {
        // NonCancellable lets the reschedule suspend even when reached from the finally block of a
        // cancelled run.
        withContext(NonCancellable) {
            // A failed reschedule must not change the outcome.
            try {
                reminderScheduler.reschedule()
            } catch (e: Exception) {
            }
        }
    }

    private companion object {
        /**
         * 86,400,000 ms. The Long literal keeps the product in Long arithmetic.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
        /** Ideas created longer than this before a session started stay out of its known list. */
        const val IDEA_DAYS = 30L
    }
}
