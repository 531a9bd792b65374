package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoCapture
import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.ReminderScheduler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Moves open and suggested spoken todos to [TodoStatus.IDEA] when the sentences they
 * quote contain an idea cue and no first-person cue.
 *
 * Only the lines a todo cites and their immediate neighbours are read, never the whole
 * transcript of the session.
 */
class MoveFoundIdeasUseCase(
    private val todoRepository: TodoRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val reminderScheduler: ReminderScheduler,
    private val log: TodoChangeLog = TodoChangeLog.NONE,
) {

    /** How many items were moved to [TodoStatus.IDEA]. */
    suspend operator fun invoke(): Int {
        var moved = 0
        try {
            // Open and suggested todos that came from a session and were not captured
            // explicitly.
            val candidates = (todoRepository.observeOpen().first() +
                todoRepository.observeSuggested().first())
                .filter { it.sessionId != null && it.capture != TodoCapture.EXPLICIT }

            // Each session's transcript is loaded once.
            val transcripts = HashMap<String, List<TranscriptionSegment>>()
            for (todo in candidates) {
                val session = todo.sessionId ?: continue
                val said = transcripts.getOrPut(session) { spokenLines(session) }
                // The sentences the todo quotes, plus those of the lines right beside them.
                val body = sentencesAround(todo, said)
                // An idea cue without any first-person cue marks the todo as an idea.
                if (body.any { IdeaCues.has(it) } && body.none { TodoGate.hasFirstPersonCue(it) }) {
                    if (todo.remindAt != null) todoRepository.setRemindAt(todo.id, null)
                    todoRepository.setStatus(todo.id, TodoStatus.IDEA)
                    log.changed(todo.id, todo.status, TodoStatus.IDEA, TodoSource.APP)
                    moved++
                }
            }
        } finally {
            // Re-arm alarms also when the scan fails part-way.
            if (moved > 0) rearmReminders()
        }
        return moved
    }

    /** The session's complete, non-blank spoken lines, in the order they were said. */
    private suspend fun spokenLines(session: String): List<TranscriptionSegment> {
        val lines = transcriptionRepository.getLinesWithReadings(session)
        return ReadableSegments.withReadings(lines.said, lines.readings)
            .filter { it.isComplete && it.text.isNotBlank() }
            .sortedBy { it.timestamp }
    }

    /**
     * The sentences about the todo in the cited lines plus their immediate neighbours,
     * read one run of consecutive lines at a time.
     */
    private fun sentencesAround(todo: Todo, lines: List<TranscriptionSegment>): List<String> {
        val cited = lines.indices.filter { lines[it].id in todo.sourceSegmentIds }
        // Cited index 5 adds 4, 5 and 6; indices outside the list are dropped, and the sorted set
        // merges overlaps between adjacent cited lines.
        val near = cited.flatMap { listOf(it - 1, it, it + 1) }
            .filter { it in lines.indices }
            .toSortedSet()
        return runsOf(near).flatMap { run ->
            TodoTexts.sentencesAbout(
                todo.text,
                run.joinToString(" ") { lines[it].text.trim() },
            )
        }
    }

    /** Splits ascending indices into runs of consecutive values. */
    private fun runsOf(indices: Set<Int>): List<List<Int>> {
        val runs = mutableListOf<MutableList<Int>>()
        for (index in indices) {
            // Relies on the indices arriving in ascending order, as the sorted set yields them;
            // for example, {2, 3, 4, 7} gives [[2, 3, 4], [7]].
            if (runs.lastOrNull()?.last() == index - 1) {
                runs.last().add(index)
            } else {
                runs.add(mutableListOf(index))
            }
        }
        return runs
    }

    /**
     * Reschedules reminders after todos changed, even when the caller is cancelled.
     * Failures other than cancellation are ignored.
     */
    private suspend fun rearmReminders() {
        // Runs from a finally block, so it must still reach the scheduler after the caller is
        // cancelled.
        withContext(NonCancellable) {
            try {
                reminderScheduler.reschedule()
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than be swallowed by the general catch.
                throw e
            } catch (e: Exception) {
                // A failed reschedule does not hide how many todos were moved.
            }
        }
    }
}
