package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.usecase.todo.AnswerLog
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Writes one note over a whole transcript, or over the part of it that no note covers yet.
 */
class GenerateFinalInsightUseCase(
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val resourceProvider: ResourceProvider,
    private val echoLog: PromptEchoLog = PromptEchoLog.NONE,
    private val notesLog: NotesLog = NotesLog.NONE,
    private val answerLog: AnswerLog = AnswerLog.NONE,
) {
    companion object {
        /** Characters of transcript one notes call may read. */
        const val MAX_USER_PROMPT_CHARS = 12000

        /** How much of [text] one call may hold; Malayalam text gets a smaller share. */
        fun maxUserPromptChars(text: String): Int = TextBudget.chars(MAX_USER_PROMPT_CHARS, text)
    }

    /**
     * The note for [fullTranscript], or null when the model kept no point. [existingInsights] are
     * the recording's notes so far, so their repeats are dropped.
     */
    suspend operator fun invoke(
        fullTranscript: String,
        sessionId: String,
        mode: RecordingMode,
        language: String?,
        topic: String?,
        pendingSegmentIds: List<String>,
        existingInsights: List<LlmInsight> = emptyList(),
    ): Result<LlmInsight?> = try {
        answerLog.clear(sessionId, NoteWriter.CALL)
        val answers = NotesAnswers(sessionId, notesLog, answerLog, existingInsights)
        val writer = NoteWriter(llmRepository, resourceProvider, settingsRepository.getSettings().first())
        val parsed = writer.write(answers, NotesLog.Part.Final, NoteWriter.CALL, sessionId, mode, language, topic, fullTranscript)
        answers.logDrops(echoLog)
        Result.success(
            parsed?.let {
                LlmInsight(
                    id = UUID.randomUUID().toString(),
                    sessionId = sessionId,
                    title = it.title,
                    content = it.content,
                    tasks = it.tasks,
                    timestamp = System.currentTimeMillis(),
                    sourceSegmentIds = pendingSegmentIds,
                )
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/**
 * One notes call: the prompt for the mode and language, the answer read through [NotesAnswers].
 * Shared by the final and the batch insight use cases.
 */
internal class NoteWriter(
    private val llmRepository: LlmRepository,
    private val resources: ResourceProvider,
    private val settings: AppSettings,
) {
    suspend fun write(
        answers: NotesAnswers,
        part: NotesLog.Part,
        call: String,
        sessionId: String,
        mode: RecordingMode,
        language: String?,
        topic: String?,
        text: String,
        maxTokens: Int = maxTokensFor(mode),
    ): InsightOutputParser.ParsedInsight? {
        // A failed reload fails the call.
        llmRepository.reloadModel().getOrThrow()
        if (llmRepository.isLargeContext(text.length)) llmRepository.useConservativeThreads()
        val systemPrompt = systemPrompt(mode, language)
        val keys = InsightFormat.keys(resources, language)
        val grammar = InsightFormat.grammar(mode, keys)
        llmRepository.beginInference()
        try {
            return answers.of(part, call, mode, keys) { retry ->
                val labeled = NotesTopic.prompt(text, topic, mode, language, resources, retry)
                val answer = StringBuilder()
                llmRepository.generateInsight(labeled.text, systemPrompt, maxTokens, grammar)
                    .collect { answer.append(it) }
                NotesAnswers.Asked(
                    answer.toString().trim(),
                    AnswerChecks(labeled.instructions, PromptRules.of(systemPrompt), text),
                )
            }
        } finally {
            withContext(NonCancellable) {
                llmRepository.endInference()
                llmRepository.recordConstrainedInference(text.length)
            }
        }
    }

    /** The localized prompt of [mode], or the prompt from settings when no language is known. */
    private fun systemPrompt(mode: RecordingMode, language: String?): String = when {
        mode == RecordingMode.REAL_TIME_TRANSLATION -> {
            val target = resources.getTranslationTargetName(language ?: settings.translationTargetLanguage)
            settings.translationSystemPrompt.replace("{target_language}", target)
        }
        !language.isNullOrEmpty() -> resources.getPromptForMode(mode, language)
        mode == RecordingMode.SHORT_MEETING -> settings.shortMeetingSystemPrompt
        mode == RecordingMode.LONG_MEETING -> settings.longMeetingSystemPrompt
        else -> settings.simpleListeningSystemPrompt
    }

    companion object {
        /** The answer log's call name for notes (see [AnswerLog.CALL]). */
        const val CALL = "notes"

        fun maxTokensFor(mode: RecordingMode): Int = when (mode) {
            RecordingMode.SIMPLE_LISTENING -> 512
            RecordingMode.SHORT_MEETING -> 600
            RecordingMode.LONG_MEETING -> 768
            RecordingMode.REAL_TIME_TRANSLATION -> 256
        }
    }
}
