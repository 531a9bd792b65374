package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.BatchInsightProgress
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.monitor.ThermalMonitor
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.usecase.todo.AnswerLog
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Writes the notes of a whole recording in passes: the transcript is cut into parts that one call
 * can hold, each part gets its note (handed over through onPart as it lands), and the part notes
 * are then merged into one summary note that covers the recording.
 */
class GenerateBatchInsightUseCase(
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val resourceProvider: ResourceProvider,
    private val thermalMonitor: ThermalMonitor,
    private val echoLog: PromptEchoLog = PromptEchoLog.NONE,
    private val notesLog: NotesLog = NotesLog.NONE,
    private val answerLog: AnswerLog = AnswerLog.NONE,
) {
    companion object {
        /** Pause before a part while the phone is overheating. */
        const val COOL_DOWN_MS = 5_000L

        /** The merge answer may run longer than a part's. */
        private const val MAX_TOKENS_MERGE = 768

        /**
         * Complete segments in order, cut into parts that each fit the budget of one call
         * ([GenerateFinalInsightUseCase.MAX_USER_PROMPT_CHARS], counted by [TextBudget.cost]).
         */
        fun partsOf(segments: List<TranscriptionSegment>): List<List<TranscriptionSegment>> {
            val parts = mutableListOf<List<TranscriptionSegment>>()
            var current = mutableListOf<TranscriptionSegment>()
            var chars = 0
            for (segment in segments.filter { it.isComplete && it.text.isNotBlank() }) {
                // Malayalam text costs more of the budget than its length.
                val length = TextBudget.cost(segment.text.trim()) + 1
                if (current.isNotEmpty() && chars + length > GenerateFinalInsightUseCase.MAX_USER_PROMPT_CHARS) {
                    parts += current
                    current = mutableListOf()
                    chars = 0
                }
                current += segment
                chars += length
            }
            if (current.isNotEmpty()) parts += current
            return parts
        }
    }

    /**
     * Returns the summary note, or null when there was only one part or no merge was kept.
     * Fails as a whole when any call fails.
     */
    suspend operator fun invoke(
        segments: List<TranscriptionSegment>,
        sessionId: String,
        mode: RecordingMode,
        language: String?,
        topic: String?,
        onProgress: (BatchInsightProgress) -> Unit = {},
        onPart: (LlmInsight) -> Unit = {},
    ): Result<LlmInsight?> = try {
        answerLog.clear(sessionId, NoteWriter.CALL)
        val answers = NotesAnswers(sessionId, notesLog, answerLog)
        val writer = NoteWriter(llmRepository, resourceProvider, settingsRepository.getSettings().first())
        val parts = partsOf(segments)
        val notes = mutableListOf<LlmInsight>()
        parts.forEachIndexed { index, part ->
            onProgress(BatchInsightProgress.Mapping(index + 1, parts.size))
            if (thermalMonitor.isOverheating()) delay(COOL_DOWN_MS)
            val text = part.joinToString(" ") { it.text.trim() }
            val parsed = writer.write(
                answers, NotesLog.Part.Pass(index + 1, parts.size), "${NoteWriter.CALL}-${index + 1}",
                sessionId, mode, language, topic, text,
            ) ?: return@forEachIndexed
            val note = LlmInsight(
                id = UUID.randomUUID().toString(),
                sessionId = sessionId,
                title = parsed.title,
                content = parsed.content,
                tasks = parsed.tasks,
                // A part is dated by its last line, so parts keep their spoken order.
                timestamp = part.last().timestamp,
                sourceSegmentIds = part.map { it.id },
            )
            notes += note
            onPart(note)
        }
        val summary = if (notes.size < 2) null else {
            onProgress(BatchInsightProgress.Reducing)
            val text = notes.joinToString("\n\n") { note ->
                listOfNotNull(note.title, note.content, note.tasks?.let(NoteText::actionItems)?.joinToString("\n") { "- $it" })
                    .joinToString("\n")
            }
            writer.write(
                answers, NotesLog.Part.Merge, "${NoteWriter.CALL}-merge",
                sessionId, mode, language, topic, text, MAX_TOKENS_MERGE,
            )?.let {
                // No source lines: the summary covers the whole recording.
                LlmInsight(UUID.randomUUID().toString(), sessionId, it.title, it.content, it.tasks, System.currentTimeMillis())
            }
        }
        answers.logDrops(echoLog)
        onProgress(BatchInsightProgress.Complete)
        Result.success(summary)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onProgress(BatchInsightProgress.Error(e.message ?: e.toString()))
        Result.failure(e)
    }
}
