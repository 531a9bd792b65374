package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.TodoStatus
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.service.ReminderScheduler
import kotlinx.coroutines.flow.first

/**
 * Re-runs the gate over the open and suggested items the app has already found,
 * against the sentences they were found from.
 *
 * Nothing here runs a model or reads a recording again; the stored lines and
 * their readings are used. Only what the user has not touched goes through it,
 * and only the status changes.
 */
class RecheckFoundTodosUseCase(
    private val todoRepository: TodoRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val reminderScheduler: ReminderScheduler,
    private val log: TodoChangeLog = TodoChangeLog.NONE,
) {
    /** How many items changed status. */
    suspend operator fun invoke(): Int {
        // Each list is read once, as it stands now; changes made while the loop runs are not
        // followed.
        val current = todoRepository.observeOpen().first()
        val suggested = todoRepository.observeSuggested().first()
        // Dismissed items are not rechecked.

        var moved = 0
        // The segment texts of a whole session, loaded once per session.
        val wordsPerSession = HashMap<String, Map<String, String>>()
        for (todo in current + suggested) {
            // Items with no session have no sentences to check against and are left as they are.
            val sessionId = todo.sessionId ?: continue
            if (!todo.isUntouched) continue
            val words = wordsPerSession.getOrPut(sessionId) {
                transcriptionRepository.getLinesWithReadings(sessionId)
                    .let { ReadableSegments.withReadings(it.said, it.readings) }
                    .associate { it.id to it.text }
            }
            // Segment ids the session no longer has are skipped. If none are found, the gate
            // judges against an empty sentence.
            val sentence = todo.sourceSegmentIds.mapNotNull { words[it] }.joinToString(" ")
            // OPEN keeps the current status, so this recheck only demotes or dismisses items and
            // never raises a suggestion to open.
            val kept = when (TodoGate.verdict(todo, sentence)) {
                TodoGate.Verdict.DROP -> TodoStatus.DISMISSED
                TodoGate.Verdict.SUGGEST, TodoGate.Verdict.IDEA -> TodoStatus.SUGGESTED
                TodoGate.Verdict.OPEN -> todo.status
            }
            // Only real changes are written and logged, so a suggested item that the gate judges
            // SUGGEST costs nothing.
            if (kept != todo.status) {
                todoRepository.setStatus(todo.id, kept)
                log.changed(todo.id, todo.status, kept, TodoSource.APP)
                moved += 1
            }
        }
        // Reminders only after all items are set; one reschedule covers them.
        if (moved > 0) reminderScheduler.reschedule()
        return moved
    }
}
