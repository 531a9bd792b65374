package com.lansavio.domain.usecase.finish

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateSessionTitleUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import java.util.Locale
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Runs one step of finishing a recording (the notes, the name, the to-dos or the reading) again
 * on a saved recording and reports what came of it. Notes and names are only saved through
 * [store].
 */
class FinishingStepRerun(
    internal val transcriptionRepository: TranscriptionRepository,
    private val notesLanguage: NotesLanguageResolver,
    private val finalInsight: GenerateFinalInsightUseCase,
    private val batchInsight: GenerateBatchInsightUseCase,
    private val sessionTitle: GenerateSessionTitleUseCase,
    private val sessionTodos: ExtractSessionTodosUseCase,
    private val reading: ReadingStep,
) {
    /** The steps of finishing a recording that can be run again. */
    enum class Step(val id: String) {
        NOTES("notes"),
        NAME("name"),
        TODOS("todos"),

        /** The reading step itself, run again. */
        READING("reading");

        companion object {
            /**
             * Surrounding spaces in the id are ignored. A null or unknown id gives null, since a
             * null id never equals an entry's id.
             */
            fun of(id: String?): Step? = entries.firstOrNull { it.id == id?.trim() }
        }
    }

    /** What the name step names the recording from. */
    enum class From(val id: String) {
        NOTES("notes"),

        TRANSCRIPT("transcript");

        companion object {
            /**
             * Same lookup rule as Step.of: the id is trimmed, and a null or unknown id gives null.
             */
            fun of(id: String?): From? = entries.firstOrNull { it.id == id?.trim() }
        }
    }

    /** What a run came to. */
    sealed interface Ran {
        /** A one-line report of the outcome. */
        fun line(): String

        data class Nothing(val why: String) : Ran {
            override fun line(): String = why
        }

        data class Readings(
            val lines: List<ReadingStep.LineRead>,
            val outcome: ReadingStep.Outcome,
            val window: Int = 1,
        ) : Ran {
            override fun line(): String {
                val c = outcome.counts
                val result = when (outcome) {
                    is ReadingStep.Outcome.Read -> "read"
                    is ReadingStep.Outcome.Stopped -> "stopped for a capture"
                    is ReadingStep.Outcome.NotLoaded -> "not loaded (${outcome.why.name.lowercase().replace('_', ' ')})"
                    is ReadingStep.Outcome.LoadStopped -> "stopped for want of memory"
                    is ReadingStep.Outcome.Failed -> "failed (${outcome.cause.javaClass.simpleName})"
                }
                // With a window above 1, c.lines is reported as a count of windows. For example, 3
                // lines and a window of 2 give "3 windows of 2 lines"; 1 line and a window of 1
                // give "1 line".
                val unit = if (window > 1) "${plural(c.lines, "window")} of $window lines" else plural(c.lines, "line")
                return "${c.lines} $unit $result in ${c.ms} ms, ${c.kept} kept, " +
                    "${c.empty} empty (${c.fragments} fragments, ${c.floor} under the floor, " +
                    "${c.band} outside the band, ${c.repeats} repeating, ${c.blank} blank, " +
                    "${c.notRead} not read)"
            }

            /**
             * A tab-separated table under [ANSWER_COLUMNS]: one row per [ReadingStep.LineRead],
             * with the words said and the words read each on one line.
             */
            fun answer(): String = buildString {
                // The header comes first, and rows are numbered from 1 in the order the lines were
                // reported.
                append(ANSWER_COLUMNS).append('\n')
                lines.forEachIndexed { i, read ->
                    val output = read.output
                    // A line without output leaves its output cells empty. Locale.ROOT keeps '.'
                    // as the decimal mark whatever the device locale is. oneLine keeps tabs and
                    // breaks in the texts from splitting a cell or a row.
                    append(
                        listOf(
                            (i + 1).toString(),
                            read.window.joinToString(",") { it.id },
                            read.verdict.name.lowercase(),
                            output?.pieces?.toString().orEmpty(),
                            output?.tokens?.toString().orEmpty(),
                            output?.meanLogProb?.let { "%.3f".format(Locale.ROOT, it) }.orEmpty(),
                            output?.capped?.toString().orEmpty(),
                            oneLine(read.window.joinToString(" ") { it.text.trim() }),
                            oneLine(output?.text.orEmpty()),
                        ).joinToString("\t"),
                    ).append('\n')
                }
            }
        }

        data class Name(val attempt: GenerateSessionTitleUseCase.Attempt) : Ran {
            override fun line(): String = when (attempt) {
                is GenerateSessionTitleUseCase.Attempt.Titled ->
                    "a name kept (${attempt.title.length} chars${if (attempt.weak) ", generic but in its subject's words" else ""})"
                is GenerateSessionTitleUseCase.Attempt.Rejected ->
                    "no name, ${attempt.why.name.lowercase().replace('_', ' ')}"
                GenerateSessionTitleUseCase.Attempt.NoInput -> "no name, too few words to ask for one"
                is GenerateSessionTitleUseCase.Attempt.Failed ->
                    "no name, the model failed (${attempt.error.javaClass.simpleName})"
            }
        }

        /** The notes a notes run produced; [pass] tells whether they came from a batch pass. */
        data class Notes(val notes: List<LlmInsight>, val pass: Boolean) : Ran {
            override fun line(): String {
                // The pass flag still shapes the report when there are no notes, so an empty batch
                // pass can be told from an empty final note.
                if (notes.isEmpty()) return if (pass) "no note from the pass" else "no note"
                val points = notes.sumOf { pointsOf(it.content) }
                val titled = notes.count { !it.title.isNullOrBlank() }
                val actions = notes.count { it.tasks != null }
                // A final run yields at most one note, so an empty list has already returned and
                // the rest is always a single note.
                val what = if (pass) "${notes.size} ${plural(notes.size, "note")} of the pass" else "a final note"
                return "$what, $points ${plural(points, "point")}, $titled titled, $actions with action items"
            }
        }

        data class Todos(val outcome: ExtractSessionTodosUseCase.Outcome) : Ran {
            override fun line(): String = when (outcome) {
                is ExtractSessionTodosUseCase.Outcome.Found -> "${outcome.count} found, ${outcome.ideas} ideas, " +
                    "${outcome.suggested} suggested, ${outcome.overCap} over the suggestions' cap"
                ExtractSessionTodosUseCase.Outcome.Skipped -> "skipped: the AI is off or nothing was said"
                ExtractSessionTodosUseCase.Outcome.Failed -> "the search failed"
            }
        }
    }

    /**
     * Runs [step] over the complete, non-blank lines of the session. With [reader] the readable
     * lines are the input instead of the said ones; [stores] and [reader] are passed on to the
     * to-do step; [window] is the reading window, at least 1.
     */
    suspend fun run(
        sessionId: String,
        step: Step,
        from: From = From.NOTES,
        stores: Boolean = false,
        reader: Boolean = true,
        window: Int = 1,
    ): Ran {
        // Only the first emission of the session flow is used. A missing session ends the run
        // before any line is loaded.
        val session = transcriptionRepository.getSession(sessionId).first()
            ?: return Ran.Nothing("no such recording")
        val lines = transcriptionRepository.getLinesWithReadings(sessionId)
        // Incomplete and blank lines are dropped, and the rest are put in timestamp order, so
        // every step sees the same sequence.
        val said = lines.said
            .filter { it.isComplete() && !it.text.isBlank() }
            .sortedBy { it.timestamp }
        // Without reader, the said lines also serve as the input.
        val segments = if (reader) lines.readable
            .filter { it.isComplete() && !it.text.isBlank() }
            .sortedBy { it.timestamp }
        else said

        // The reading step can run without a readable line; the other steps need one.
        if (said.isEmpty()) return Ran.Nothing("no line with words")
        // A reading run goes on with no readable line, but every step needs at least one said
        // line.
        if (segments.isEmpty() && step != Step.READING) return Ran.Nothing("no line read")

        // Each line is trimmed and joined with single spaces; the outer trim covers the case where
        // the last lines are empty after trimming.
        val transcript = segments.joinToString(" ") { it.text.trim() }.trim()
        val spoken = said.joinToString(" ") { it.text.trim() }.trim()

        return when (step) {
            Step.NOTES -> notes(session, segments, transcript, spoken)
            Step.NAME -> {
                val insights = transcriptionRepository.getInsightsBySession(sessionId).first()
                val language = readingLanguage(notesLanguage, session, spoken)
                val attempt = when (from) {
                    // From.NOTES gives the saved notes as the input. From.TRANSCRIPT gives none
                    // there and passes them only as the last argument.
                    From.NOTES -> sessionTitle.attempt(segments, insights, language, 0)
                    From.TRANSCRIPT -> sessionTitle.attempt(segments, emptyList(), language, 1, insights)
                }
                Ran.Name(attempt)
            }
            Step.TODOS -> Ran.Todos(sessionTodos(sessionId, store = stores, readings = reader))
            Step.READING -> {
                val read = ArrayList<ReadingStep.LineRead>()
                // A window of zero or below becomes 1, and the window actually used is the one
                // reported.
                val windowed = window.coerceAtLeast(1)
                // Each line read is appended as it is reported, so the list follows the order of
                // the reading.
                val outcome = reading.readAgain(
                    sessionId,
                    read::add,
                    window = windowed,
                )
                Ran.Readings(read, outcome, windowed)
            }
        }
    }

    private suspend fun notes(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        transcript: String,
        spoken: String,
    ): Ran.Notes {
        // A translating recording writes its notes in its output language.
        val outputLanguage =
            if (session.mode == RecordingMode.REAL_TIME_TRANSLATION) session.outputLanguage
            else notesLanguage.resolve(session.id, spoken)

        // A batch pass when the session asks for end-of-session notes or the transcript is too
        // long for one prompt; otherwise one final note.
        val pass = session.insightStrategy == InsightStrategy.END_OF_SESSION ||
            transcript.length > GenerateFinalInsightUseCase.maxUserPromptChars(transcript)

        if (pass) {
            val parts = ArrayList<LlmInsight>()
            // The parts arrive through onPart and the summary is added after them. A failed pass
            // throws out of run rather than returning a Ran.
            val summary = batchInsight(
                segments = segments,
                sessionId = session.id,
                mode = session.mode,
                language = outputLanguage,
                topic = session.topic,
                onPart = { parts.add(it) },
            ).getOrThrow()
            return Ran.Notes(parts + listOfNotNull(summary), pass = true)
        }

        // A failure throws here as well. A null note gives an empty Notes.
        val note = finalInsight(
            fullTranscript = transcript,
            sessionId = session.id,
            mode = session.mode,
            language = outputLanguage,
            topic = session.topic,
            pendingSegmentIds = segments.map { it.id },
        ).getOrThrow()
        return Ran.Notes(listOfNotNull(note), pass = false)
    }

    /**
     * Saves the notes or the name a run produced, shielded from cancellation. Returns false
     * when nothing was saved: empty notes, no name, a failed write, or any other step.
     */
    suspend fun store(sessionId: String, ran: Ran): Boolean = withContext(NonCancellable) {
        // NonCancellable lets the write finish even when the caller is cancelled midway. Notes are
        // always stored with the END_OF_SESSION strategy, whether or not they came from a pass.
        when (ran) {
            is Ran.Notes -> if (ran.notes.isEmpty()) false
            else transcriptionRepository.replaceInsights(
                sessionId,
                ran.notes,
                InsightStrategy.END_OF_SESSION,
            ).isSuccess
            // Only a found name is written, and only to a session without one.
            is Ran.Name -> (ran.attempt as? GenerateSessionTitleUseCase.Attempt.Titled)
                ?.let { transcriptionRepository.nameSessionIfUnnamed(sessionId, it.title).getOrDefault(false) }
                ?: false
            is Ran.Todos, is Ran.Readings, is Ran.Nothing -> false
        }
    }

    private companion object {
        /** The header row of [Ran.Readings.answer]. */
        const val ANSWER_COLUMNS = "line\tsegment\tverdict\tpieces\ttokens\tmean_log_prob\tcapped\tsaid\treading"

        /** Replaces tabs and line breaks with spaces, so a text stays in one cell. */
        fun oneLine(text: String): String =
            text.map { if (it == '\t' || it == '\n' || it == '\r') ' ' else it }.joinToString("")

        /** Adds an "s" unless [count] is 1. */
        fun plural(count: Int, word: String): String = if (count == 1) word else "${word}s"

        /**
         * The points of a note: its lines starting with "- ", or one for a non-blank note
         * without such lines.
         */
        fun pointsOf(content: String): Int {
            // Leading spaces are ignored, so nested items count too. "- a\n  - b\nc" gives 2,
            // "plain" gives 1 and "" gives 0.
            val listed = content.lines().count { it.trimStart().startsWith("- ") }
            return when {
                listed > 0 -> listed
                content.isNotBlank() -> 1
                else -> 0
            }
        }
    }
}
