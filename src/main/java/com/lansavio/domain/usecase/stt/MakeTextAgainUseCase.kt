package com.lansavio.domain.usecase.stt

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.BatchInsightProgress
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.TodoRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.LinesNeverReadException
import com.lansavio.domain.usecase.finish.readingLanguage
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase
import com.lansavio.domain.usecase.llm.RewriteOutcome
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.TodoActions
import com.lansavio.domain.usecase.todo.TodoSource
import com.lansavio.domain.usecase.todo.isUntouched
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Redoes the notes, the title and the To-Do's of a recording from its transcript.
 * To-Do's from before that are still untouched are taken away once the new ones
 * are extracted; touched ones stay.
 */
class MakeTextAgainUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val rewriteNotes: RewriteNotesUseCase,
    private val autoNameSession: AutoNameSessionUseCase,
    private val extractSessionTodos: ExtractSessionTodosUseCase,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val notesLanguage: NotesLanguageResolver,
    private val todoRepository: TodoRepository,
    private val todoActions: TodoActions,
) {

    data class Outcome(
        /** How the notes ended — see [Notes]. */
        val notes: Notes,
        /** True when the title was named again. */
        val name: Boolean,
        val todos: ExtractSessionTodosUseCase.Outcome,
        /** Untouched To-Do's from before that were taken away, and how many earlier ones are left. */
        val oldFinds: OldFinds,
    )

    /** How the notes ended. */
    enum class Notes {
        /** The notes were written again. */
        Written,

        /**
         * Too little text to write notes of; notes from before, if there were any,
         * were taken away.
         */
        TooLittle,

        /** Writing the notes failed, or the notes from before could not be taken away. */
        Failed,
    }

    /** How many earlier To-Do's were taken away, and how many of them are left. */
    data class OldFinds(
        val removed: Int,
        val kept: Int,
    )

    /**
     * @param mayChangeModel True (the default) to load the finishing model; false to
     *   use [FinishingModel.Live].
     * @param onModel called with the model in use, when any step needs one.
     * @param onStep called with each step before it runs.
     */
    suspend operator fun invoke(
        sessionId: String,
        mayChangeModel: Boolean = true,
        onModel: (FinishingModel) -> Unit = {},
        onStep: (Step) -> Unit = {},
        onNotesProgress: (BatchInsightProgress) -> Unit = {},
    ): Result<Outcome> {
        // A session that is missing becomes a NoSuchElementException result rather than a thrown
        // error.
        val session = try {
            transcriptionRepository.getSession(sessionId).first()
                ?: return Result.failure(
                    NoSuchElementException("Session not found: $sessionId"),
                )
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than turned into a failed result, so a
            // cancelled caller stops instead of seeing an ordinary error.
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // A Translate recording keeps its translation.
        if (session.mode == RecordingMode.REAL_TIME_TRANSLATION) {
            return Result.failure(
                IllegalArgumentException("A Translate recording keeps its translation"),
            )
        }

        val (transcript, todosBefore) = try {
            transcriptionRepository.getLinesWithReadings(sessionId) to
                todoRepository.observeForSession(sessionId).first()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // This fails before any step runs, so notes, title and To-Do's stay unchanged.
        if (transcript.hasNeverRead) {
            return Result.failure(LinesNeverReadException())
        }
        // The naming language is judged from the said lines. The readable lines decide which steps
        // run and are what the notes and To-Do's are made from. Both keep only complete segments,
        // ordered by time.
        val said = transcript.said.filter { it.isComplete }.sortedBy { it.timestamp }
        val segments = transcript.readable
            .filter { it.isComplete }
            .sortedBy { it.timestamp }
        val oldName = session.name?.takeIf(String::isNotBlank)
        // Ids of the To-Do's still untouched before this run.
        val oldFinds = todosBefore.filter(::isUntouched).mapTo(linkedSetOf(), Todo::id)

        val willRewriteNotes = RewriteNotesUseCase.hasEnoughText(segments)
        // Words are runs of non-whitespace. "buy milk today please" has 4 words and is named;
        // three words are not.
        val willAutoName = wordsIn(segments) >= MIN_WORDS_TO_NAME
        val willExtractTodos = segments.any { it.text.isNotBlank() }
        // The model is only loaded when some step will use it.
        if (willRewriteNotes || willAutoName || willExtractTodos) {
            // With mayChangeModel false, nothing is loaded and Live is reported.
            val model = if (mayChangeModel) loadFinishingModel() else FinishingModel.Live
            onModel(model)
        }

        // Every step is reported, including steps that will be skipped.
        onStep(Step.Notes)
        val strategy = session.insightStrategy
        val notesOutcome = writeNotes(sessionId, willRewriteNotes, strategy, onNotesProgress)

        onStep(Step.Name)
        val named = if (willAutoName) {
            // A failure while naming only leaves the title as it was; it never fails the whole
            // run.
            bestEffort(false) {
                val joined = said.joinToString(" ") { it.text.trim() }
                val language = readingLanguage(notesLanguage, session, joined)
                autoNameSession(
                    sessionId,
                    language,
                    // Failed notes are handed over as none at all.
                    if (notesOutcome == Notes.Failed) emptyList() else null,
                    oldName,
                ).getOrNull() != null
            }
        } else {
            false
        }

        onStep(Step.Todos)
        var moved: OldFinds? = null
        val todos = if (!willExtractTodos) {
            ExtractSessionTodosUseCase.Outcome.Skipped
        } else {
            extractSessionTodos(sessionId, oldFinds) { forThisRecording ->
                moved = takeAway(
                    sessionId,
                    forThisRecording,
                    todosBefore.mapTo(hashSetOf(), Todo::id),
                )
            }
        }
        // moved stays null when extraction is skipped or never calls back. Then nothing counts as
        // removed and every earlier To-Do counts as kept.
        return Result.success(Outcome(notesOutcome, named, todos, moved ?: OldFinds(0, todosBefore.size)))
    }

    private suspend fun writeNotes(
        sessionId: String,
        enoughToWrite: Boolean,
        strategy: InsightStrategy,
        onProgress: (BatchInsightProgress) -> Unit,
    ): Notes = if (!enoughToWrite) {
        dropOldNotes(sessionId, strategy)
    } else {
        val rewrite = rewriteNotes(
            sessionId,
            mayChangeModel = false,
            onProgress = onProgress,
            nameAsTopic = false,
        ).getOrElse { e ->
            if (e is CancellationException) throw e
            // This returns from writeNotes itself, not just the lambda. Any failure other than
            // cancellation ends as Failed, and the old notes are left as they are.
            return Notes.Failed
        }
        when (rewrite) {
            RewriteOutcome.Replaced -> Notes.Written
            // Even when the rewrite finds too little text, the old notes are taken away, the same
            // as when the check up front said there was too little.
            RewriteOutcome.TooLittle -> dropOldNotes(sessionId, strategy)
        }
    }

    /**
     * Takes away the notes written before. [Notes.TooLittle] when there were none or
     * they were taken away, [Notes.Failed] when they could not be.
     */
    private suspend fun dropOldNotes(
        sessionId: String,
        strategy: InsightStrategy,
    ): Notes {
        // If the old notes cannot be read, they count as none, and the result is TooLittle without
        // trying to remove anything.
        val oldNotes = bestEffort(emptyList()) {
            transcriptionRepository.getInsightsBySession(sessionId).first()
        }
        if (oldNotes.isEmpty()) {
            return Notes.TooLittle
        }
        // Not cancellable, so the notes are not left half taken away.
        val droppedCleanly = bestEffort(false) {
            withContext(NonCancellable) {
                transcriptionRepository.replaceInsights(sessionId, emptyList(), strategy)
            }.isSuccess
        }
        return if (droppedCleanly) Notes.TooLittle else Notes.Failed
    }

    /**
     * Deletes the untouched To-Do's whose ids are in [asOf], and counts how many of
     * the To-Do's in [fromSeen] are left afterwards.
     */
    private suspend fun takeAway(
        sessionId: String,
        asOf: Set<String>,
        fromSeen: Set<String>,
    ): OldFinds {
        var removed = 0
        // Each deletion is counted as it happens. If one throws, the earlier ones still count and
        // the rest are skipped.
        bestEffort(Unit) {
            todoRepository.observeForSession(sessionId).first()
                .filter { it.id in asOf && isUntouched(it) }
                .forEach { find ->
                    todoActions.delete(find.id, TodoSource.TRANSCRIBED_AGAIN)
                    removed++
                }
        }
        // If the recount fails, kept is estimated from what was seen before. For example, 5 seen
        // and 2 removed gives 3.
        val kept = bestEffort(fromSeen.size - removed) {
            // This is read again after the deletions, so To-Do's deleted elsewhere also count as
            // gone.
            todoRepository.observeForSession(sessionId).first().count { it.id in fromSeen }
        }
        return OldFinds(removed = removed, kept = kept)
    }

    /** The step about to run. */
    enum class Step {
        Notes,
        Name,
        Todos,
    }

    /** Counts the whitespace-separated words across the segments. */
    private fun wordsIn(segments: List<TranscriptionSegment>): Int =
        segments.sumOf { segment -> segment.text.split(WHITESPACE).count(String::isNotEmpty) }

    /** Runs [work], falling back to [default] when it fails; cancellation still propagates. */
    private suspend inline fun <T> bestEffort(default: T, work: () -> T): T =
        try {
            work()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            default
        }

    private companion object {
        /** Fewest words a recording needs to be named. */
        const val MIN_WORDS_TO_NAME = 4

        /** Words are separated by whitespace. */
        val WHITESPACE = Regex("\\s+")
    }
}
