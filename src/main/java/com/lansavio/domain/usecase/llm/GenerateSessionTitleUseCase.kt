package com.lansavio.domain.usecase.llm

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.usecase.todo.AnswerLog
import java.util.concurrent.CancellationException

/**
 * Generates a short title for a recording session from its transcript and insights.
 */
class GenerateSessionTitleUseCase(
    private val llmRepository: LlmRepository,
    private val resourceProvider: ResourceProvider,
    private val echoLog: PromptEchoLog = PromptEchoLog.NONE,
    private val notesLog: NotesLog = NotesLog.NONE,
    private val answerLog: AnswerLog = AnswerLog.NONE,
) {

    /**
     * What happened to one titling attempt. A value, not an exception.
     */
    sealed interface Attempt {
        /** The model answered and the answer passed every check. */
        data class Titled(val title: String, val weak: Boolean = false) : Attempt

        /** The model ran but the answer failed a check. */
        data class Rejected(val why: Rejection) : Attempt

        /** There was nothing to read: the transcript is not enough words to title from. */
        data object NoInput : Attempt

        /** The model could not answer at all. */
        data class Failed(val error: Throwable) : Attempt
    }

    /** Which check an answer failed. */
    enum class Rejection { ECHO, RULES, OTHER_SCRIPT, GENERIC, EMPTY }

    /**
     * Titles a session. The title is null when there is not enough input or the answer was
     * rejected; only [Attempt.Failed] becomes a failure.
     *
     * @param languageCode The session's language code.
     */
    suspend operator fun invoke(
        segments: List<TranscriptionSegment>,
        insights: List<LlmInsight>,
        languageCode: String,
    ): Result<String?> =
        when (val attempt = attempt(segments, insights, languageCode)) {
            is Attempt.Titled -> Result.success(attempt.title)
            is Attempt.Rejected, Attempt.NoInput -> Result.success(null)
            is Attempt.Failed -> Result.failure(attempt.error)
        }

    /**
     * Runs one titling call and checks the answer. [nth] numbers the attempt in the answer log
     * tag; the title is matched against the input and the content of [summaries].
     */
    suspend fun attempt(
        segments: List<TranscriptionSegment>,
        insights: List<LlmInsight>,
        languageCode: String,
        nth: Int = 0,
        summaries: List<LlmInsight> = insights,
    ): Attempt {
        // Too little input returns before the model is reloaded or called.
        val input = titleInput(segments, insights) ?: return Attempt.NoInput
        // Answers and rejections are logged under the session id, when there is one.
        val sessionId = segments.firstOrNull()?.sessionId
        return try {
            // A failed model reload fails the attempt.
            llmRepository.reloadModel().exceptionOrNull()?.let { return Attempt.Failed(it) }
            val text = StringBuilder()
            val prompt = resourceProvider.getSessionTitlePrompt(languageCode)
            val malayalam = LanguageDetector.isMalayalam(transcriptOf(segments))
            // A language note, when there is one, goes along with the prompt.
            val lead = TextLanguageNote.forTitle(input, languageCode, malayalam, resourceProvider)
            // With a language note the five-argument overload is used; without one, the
            // three-argument one is.
            val tokens = lead?.let { llmRepository.generateInsight(input, prompt, MAX_TOKENS, null, it) }
                ?: llmRepository.generateInsight(input, prompt, MAX_TOKENS)
            // The whole stream is collected before anything is checked.
            tokens.collect { text.append(it) }
            // Logged before any verdict, so every answer is stored whatever comes of it.
            sessionId?.let { answerLog.answer(it, AnswerLog.tag("name", nth), text.toString()) }
            // The title is judged against the prompt input plus every summary's full content, not
            // only the cut input.
            val verdict = SessionTitles.verdict(
                raw = InsightOutputParser.stripThinkingBlock(text.toString()),
                subject = (listOf(input) + summaries.map { it.content }).joinToString("\n"),
            )
            // Any verdict other than Kept counts as GENERIC unless it is Empty.
            val kept = verdict as? SessionTitles.Verdict.Kept
                ?: return rejected(
                    sessionId,
                    if (verdict == SessionTitles.Verdict.Empty) Rejection.EMPTY else Rejection.GENERIC,
                )
            // Both the kept title and the answer as written have to pass the checks.
            val echoes = echoLines(lead, malayalam, languageCode)
            // The first check that drops either the kept title or the written answer decides the
            // rejection.
            AnswerChecks(echoes, PromptRules.of(prompt), transcriptOf(segments))
                .dropOfAny(
                    kept.title,
                    SessionTitles.written(
                        InsightOutputParser.stripThinkingBlock(text.toString()),
                    ),
                )
                ?.let {
                    return when (it) {
                        AnswerDrop.OTHER_SCRIPT -> rejected(sessionId, Rejection.OTHER_SCRIPT)
                        AnswerDrop.PROMPT -> rejected(sessionId, Rejection.ECHO)
                        AnswerDrop.RULES -> rejected(sessionId, Rejection.RULES)
                    }
                }
            // The weak flag carries the verdict's bySubject.
            Attempt.Titled(kept.title, kept.bySubject)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; every other exception becomes
            // a Failed value instead.
            throw e
        } catch (e: Exception) {
            Attempt.Failed(e)
        }
    }

    /**
     * Checks a stored title against the transcript and the notes prompt of [mode], the way a
     * generated title is checked.
     */
    fun storedTitleDrop(
        title: String,
        segments: List<TranscriptionSegment>,
        languageCode: String,
        mode: RecordingMode,
    ): AnswerDrop? {
        val transcript = transcriptOf(segments)
        val malayalam = LanguageDetector.isMalayalam(transcript)
        // Real-time translation sessions are checked against the simple listening notes prompt.
        val notesMode =
            if (mode == RecordingMode.REAL_TIME_TRANSLATION) RecordingMode.SIMPLE_LISTENING else mode
        val notesPrompt = resourceProvider.getPromptForMode(notesMode, languageCode)
        return AnswerChecks(echoLines(null, malayalam, languageCode), PromptRules.of(notesPrompt), transcript)
            .dropOf(title)
    }

    /**
     * Logs a rejection for the session, if there is one, and wraps it.
     */
    private fun rejected(sessionId: String?, why: Rejection): Attempt.Rejected {
        sessionId?.let {
            when (why) {
                // Each rejection is logged with a count of 1.
                Rejection.ECHO -> echoLog.dropped(it, 1, PromptEchoLog.What.NAMES)
                Rejection.RULES -> notesLog.log(
                    NotesLog.Dropped(it, 1, NotesLog.Piece.NAMES, AnswerDrop.RULES),
                )
                Rejection.OTHER_SCRIPT -> notesLog.log(
                    NotesLog.Dropped(it, 1, NotesLog.Piece.NAMES, AnswerDrop.OTHER_SCRIPT),
                )
                Rejection.GENERIC -> notesLog.log(NotesLog.GenericNames(it, 1))
                Rejection.EMPTY -> notesLog.log(NotesLog.EmptyNames(it, 1))
            }
        }
        return Attempt.Rejected(why)
    }

    /** Lines an answer must not echo: the language note and, for Malayalam, the language name. */
    private fun echoLines(lead: String?, malayalam: Boolean, languageCode: String): List<String> {
        // The name of Malayalam, looked up in the session's language.
        val languageName = resourceProvider.getLanguageName("ml", languageCode)
        return listOfNotNull(lead, if (malayalam) languageName else null)
    }

    companion object {
        /** The `call` tag for titling attempts (see [AnswerLog.tag]). */
        const val CALL = "name"

        /** Fewer transcript words than this leave nothing to title. */
        const val MIN_WORDS = 4

        const val MAX_INPUT_CHARS = 3000

        /**
         * Caps the answer at 24 tokens, which is enough for a short title.
         */
        private const val MAX_TOKENS = 24

        // The insights share the input budget; each summary is cut to its share within these bounds.
        private const val MAX_SUMMARY_CHARS = 600
        /**
         * With more than 50 insights the floor of 60 overruns 3000 chars, and the final take cuts
         * off the latest lines.
         */
        private const val MIN_SUMMARY_CHARS = 60

        /**
         * What the title prompt reads: without usable insights the transcript, cut by
         * [TextBudget]; otherwise one line per insight (title and summary), cut to
         * [MAX_INPUT_CHARS]. Null when the transcript has fewer than [MIN_WORDS] words.
         */
        fun titleInput(
            segments: List<TranscriptionSegment>,
            insights: List<LlmInsight>,
        ): String? {
            val transcript = transcriptOf(segments)
            // Whitespace-only or empty transcripts split into blank pieces, which are not counted,
            // so they yield null.
            if (transcript.split(Regex("\\s+")).count { it.isNotEmpty() } < MIN_WORDS) return null

            val usable = insights.filter { it.content.isNotBlank() }.sortedBy { it.timestamp }
            // Without usable insights, the transcript is cut by TextBudget rather than by a plain
            // character count.
            if (usable.isEmpty()) return transcript.take(TextBudget.chars(MAX_INPUT_CHARS, transcript))

            // Each insight gets an equal slice of the input budget, clamped to bounds. For
            // example, 2 insights give 1500, clamped to 600; 10 give 300; 100 give 30, raised to
            // 60.
            val share = (MAX_INPUT_CHARS / usable.size).coerceIn(MIN_SUMMARY_CHARS, MAX_SUMMARY_CHARS)
            return usable
                .joinToString("\n") { insight ->
                    val summary = summaryOf(insight.content)
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .take(share)
                    "- " + insight.title?.trim().orEmpty()
                        .let { if (it.isEmpty()) summary else "$it: $summary" }
                }
                .take(MAX_INPUT_CHARS)
        }

        /**
         * Only complete segments count, in timestamp order, joined by single spaces.
         */
        private fun transcriptOf(segments: List<TranscriptionSegment>): String =
            segments.filter { it.isComplete }.sortedBy { it.timestamp }
                .joinToString(" ") { it.text.trim() }.trim()

        /**
         * The short form of an insight's content: the summary field of JSON content, or bullet
         * lines joined into one line; any other content as it is.
         */
        private fun summaryOf(content: String): String {
            // For JSON content, "summary" is tried first, then "zusammenfassung"; with neither,
            // the raw content is used.
            if (content.trimStart().startsWith("{")) {
                return InsightOutputParser.extractJsonField(content, "summary")
                    ?: InsightOutputParser.extractJsonField(content, "zusammenfassung")
                    ?: content
            }
            // Blank lines are ignored, so content made only of bullet lines and blank lines still
            // counts as a list.
            val lines = content.lines().map(String::trim).filter(String::isNotEmpty)
            if (lines.isNotEmpty() && lines.all { it.startsWith("- ") }) {
                // For example, "- A.\n- B" becomes "A; B".
                return lines.joinToString("; ") { it.removePrefix("- ").trim().trimEnd('.') }
            }
            return content
        }
    }
}
