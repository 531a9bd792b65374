package com.lansavio.domain.usecase.sync

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.ThermalThrottle
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.usecase.llm.AnswerChecks
import com.lansavio.domain.usecase.llm.AnswerDrop
import com.lansavio.domain.usecase.llm.EarlierNotes
import com.lansavio.domain.usecase.llm.InsightFormat
import com.lansavio.domain.usecase.llm.InsightOutputParser
import com.lansavio.domain.usecase.llm.NotesLog
import com.lansavio.domain.usecase.llm.NotesTopic
import com.lansavio.domain.usecase.llm.PromptEchoLog
import com.lansavio.domain.usecase.llm.PromptRules
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first

private val WHITESPACE = Regex("\\s+")

/**
 * " a  b " counts as 2 words, and blank text counts as 0.
 */
internal fun wordsIn(text: String): Int =
    if (text.isBlank()) 0 else text.trim().split(WHITESPACE).count { it.isNotEmpty() }

/**
 * Consumes STT transcription segments and generates LLM insights at configured intervals.
 */
class SyncSttLlmUseCase(
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository,
    private val resourceProvider: ResourceProvider,
    private val echoLog: PromptEchoLog = PromptEchoLog.NONE,
    private val notesLog: NotesLog = NotesLog.NONE,
) {
    companion object {
        private const val MAX_TOKENS_SIMPLE_LISTENING = 512
        private const val MAX_TOKENS_SHORT_MEETING = 600
        private const val MAX_TOKENS_LONG_MEETING = 768
        private const val MAX_TOKENS_TRANSLATION = 256
        private const val MAX_USER_PROMPT_CHARS = 12000
        // Threshold to trigger inference early for long interval modes (10+ minutes)
        // so insights appear sooner than the full interval.
        private const val LONG_INTERVAL_THRESHOLD_MS = 600_000L // 10 minutes
        // Trigger 30 seconds before interval completes to show insights sooner
        private const val LONG_INTERVAL_EARLY_TRIGGER_MS = 30_000L // 30 seconds
        // Minimum new words required before triggering LLM inference.
        private const val MIN_NEW_WORDS_FOR_INFERENCE = 5
    }

    /**
     * Creates a flow that processes transcription segments and emits LLM insights.
     * Time-based interval mode: accumulates segments, then triggers LLM at configured intervals.
     *
     * @param modeChanges Optional flow of mode changes to react to mid-stream mode switches.
     *   When a non-translation mode change is observed, new interval is applied immediately.
     */
    operator fun invoke(
        transcriptionFlow: Flow<TranscriptionSegment>,
        sessionId: String,
        mode: RecordingMode,
        outputLanguage: String?,
        topic: String? = null,
        notesLanguage: (suspend (newSegmentsText: String) -> String?)? = null,
        /**
         * Turn at the model: taken before each note and released once the
         * note's cleanup is done.
         */
        turn: LiveNoteTurn = LiveNoteTurn.ALWAYS,
        onInferenceError: (Exception) -> Unit = {},
        modeChanges: Flow<RecordingMode> = emptyFlow(),
        /**
         * The language being spoken; whether it writes live notes decides
         * whether segments are read at all.
         */
        recordingLanguage: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
        recordingLanguageChanges: Flow<RecordingLanguage> = emptyFlow(),
    ): Flow<LlmInsight> = channelFlow {
        // Get current settings for interval calculation
        var latestSettings = settingsRepository.getSettings().first()
        var currentMode = mode
        // Start at Normal until the first thermal sample arrives.
        var currentThermalState: ThermalThrottle = ThermalThrottle.Normal

        // Apply thermal scaling only to frequent intervals (< 600s).
        fun calculateEffectiveInterval(): Long {
            val baseMs = calculateIntervalMs(currentMode, latestSettings)
            // Intervals of 600_000 ms or more are never scaled; a 30_000 ms interval with a
            // Reduced factor of 2.0 becomes 60_000 ms.
            val factor = if (baseMs >= LONG_INTERVAL_THRESHOLD_MS) {
                1.0f
            } else {
                (currentThermalState as? ThermalThrottle.Reduced)?.factor ?: 1.0f
            }
            // The scaled value is truncated toward zero by toLong.
            return (baseMs * factor).toLong()
        }

        // Language the notes are written in, and the format keys for it.
        var language: String? = outputLanguage
        var keys = InsightFormat.keys(resourceProvider, language)

        var intervalMs = calculateEffectiveInterval()

        // Reactively re-read settings when they change (e.g., user changes interval mid-session)
        launch {
            settingsRepository.getSettings().collect { settings ->
                latestSettings = settings
                // A new interval takes effect at the next segment; lastInferenceTime is not reset.
                intervalMs = calculateEffectiveInterval()
            }
        }

        // Reactively observe thermal state changes to scale intervals during long sessions.
        launch {
            llmRepository.thermalThrottleFlow.collect { throttle ->
                currentThermalState = throttle
                intervalMs = calculateEffectiveInterval()
            }
        }

        // Whether the spoken language gets live notes; follows recordingLanguageChanges.
        var liveNotes = recordingLanguage.writesLiveNotes
        launch {
            recordingLanguageChanges.collect { liveNotes = it.writesLiveNotes }
        }

        // React to mid-stream mode changes: update interval immediately.
        // Don't run independent ticker — let normal segment-driven trigger logic handle it.
        launch {
            // Switches into or out of translation are ignored, so currentMode keeps its value for
            // the whole translation stretch.
            modeChanges.collect { newMode ->
                // Skip if translation mode involved — no interval change during translation
                if (
                    newMode != currentMode &&
                    newMode != RecordingMode.REAL_TIME_TRANSLATION &&
                    currentMode != RecordingMode.REAL_TIME_TRANSLATION
                ) {
                    currentMode = newMode
                    intervalMs = calculateEffectiveInterval()
                }
            }
        }

        // Complete segments heard since the last note, capped at MAX_USER_PROMPT_CHARS.
        val heard = HeardSinceNote(MAX_USER_PROMPT_CHARS)

        // The current in-flight (incomplete) hypothesis, appended to the prompt as its tail,
        // and the partial text that went into the last prompt.
        var currentPartialSegment = ""
        var lastPartialSent = ""

        // The time-based trigger
        var lastInferenceTime = System.currentTimeMillis()

        // Ensure only one LLM generation runs at a time.
        val isLlmBusy = AtomicBoolean(false)

        // Notes already sent during this recording, so repeated notes and lines are dropped.
        val sentFromEarlier = EarlierNotes()

        // Process incoming segments until the flow completes or throws
        transcriptionFlow.collect { segment ->
            // Segments are only read while live notes are on; Malayalam-script text is dropped.
            if (!liveNotes || (segment.text.isNotBlank() && LanguageDetector.isMalayalam(segment.text))) {
                // Clearing the partial keeps dropped text out of the next prompt.
                currentPartialSegment = ""
                // The dropped partial belonged to this segment; once it completes, that prefix
                // must not be cut from the next segment.
                if (segment.isComplete) lastPartialSent = ""
                return@collect
            }

            if (segment.text.isNotBlank()) {
                if (segment.isComplete) {
                    // Extract the new text beyond the partial hypothesis already sent
                    // so we don't read the same words twice.
                    val newText = if (lastPartialSent.isNotBlank() &&
                        segment.text.startsWith(lastPartialSent)) {
                        // The partial sent in the last prompt was already read, so only the rest
                        // of the completed segment is new; a sent partial "we should ship" and a
                        // complete "we should ship on Friday" add just "on Friday".
                        segment.text.substring(lastPartialSent.length).trim()
                    } else {
                        segment.text
                    }
                    heard.add(HeardSegment(segment.id, newText))
                    currentPartialSegment = ""
                    lastPartialSent = ""
                } else {
                    currentPartialSegment = segment.text
                }
            }

            // There is no timer; the interval is only checked when a segment arrives, so without
            // new segments no note is made even after the interval has passed.
            val now = System.currentTimeMillis()
            val timeSinceLastInference = now - lastInferenceTime
            // For long intervals, trigger 30s early so insights start appearing sooner.
            // Short intervals run at full intervalMs.
            val effectiveInterval = if (intervalMs >= LONG_INTERVAL_THRESHOLD_MS) {
                // A 10-minute interval triggers after 600_000 - 30_000 = 570_000 ms.
                intervalMs - LONG_INTERVAL_EARLY_TRIGGER_MS
            } else {
                intervalMs
            }

            if (timeSinceLastInference >= effectiveInterval) {
                // Check if already busy before draining
                if (isLlmBusy.get()) {
                    // Skip this trigger; wait for current generation to finish
                    return@collect
                }

                // Translation mode ignores the partial and the minimum word count
                val isTranslationMode = currentMode == RecordingMode.REAL_TIME_TRANSLATION
                // Words in the partial beyond the part already sent count toward the backlog since
                // the partial goes into the prompt.
                val partialWordCount = if (isTranslationMode) 0 else wordsIn(
                    if (lastPartialSent.isNotBlank() && currentPartialSegment.startsWith(lastPartialSent)) {
                        currentPartialSegment.substring(lastPartialSent.length)
                    } else {
                        currentPartialSegment
                    },
                )
                val totalNewWordsToRead = heard.words + partialWordCount

                // Skip trigger if the backlog is too small — no point calling LLM for a few words
                if (!isTranslationMode && totalNewWordsToRead < MIN_NEW_WORDS_FOR_INFERENCE) {
                    return@collect
                }
                // Don't trigger inference if there's no new speech since the last note.
                if (totalNewWordsToRead == 0) return@collect
                // Take the turn before reading anything; it is given back once this note is done.
                if (!turn.tryTake()) return@collect
                // Set only after every skip check has passed, so a trigger skipped for being busy,
                // too short or without the turn is tried again on the next segment.
                lastInferenceTime = now

                // Capture mode and max tokens for this note
                val capturedMode = currentMode
                // Mode is captured because modeChanges can switch currentMode while this note is
                // generating; prompt, grammar, tokens and parsing must all use the same mode.
                val maxTokens = maxTokensForMode(capturedMode)

                // Build the user prompt text from the buffered segments.
                // Translation mode leaves the in-flight partial out of the prompt.
                val partialForPrompt = if (capturedMode == RecordingMode.REAL_TIME_TRANSLATION) {
                    ""
                } else {
                    currentPartialSegment
                }
                val notesOnly = NoteInput.of(heard.segments, partialForPrompt, MAX_USER_PROMPT_CHARS)
                val sourceIds = notesOnly.sourceIds
                // Remembered so the next completed segment drops these words; in translation mode
                // this is empty and the full completed segment is read.
                lastPartialSent = partialForPrompt
                // Cleared only after sourceIds and the prompt are taken, so the note keeps the ids
                // of the text it read.
                heard.clear()
                // Stamped before generation, so the insight carries the time its text was gathered
                // rather than when generation ended.
                val currentInferenceTime = System.currentTimeMillis()
                val userPrompt = notesOnly.prompt

                // Mark LLM as busy; cleared once the note's cleanup is done.
                isLlmBusy.set(true)

                // Run LLM generation in the background without suspending the transcription collector.
                launch(start = CoroutineStart.UNDISPATCHED) {
                    // Started UNDISPATCHED, the body runs at once up to its first suspension
                    // before the collector takes the next segment; isLlmBusy is already set by
                    // then.
                    try {
                        // Apply tighter thread count for large context sizes
                        // to reduce memory pressure during inference.
                        if (llmRepository.isLargeContext(userPrompt.length)) {
                            llmRepository.useConservativeThreads()
                        }

                        llmRepository.beginInference()

                        // Let the caller pick the notes language from the new text;
                        // a failure keeps the current one.
                        if (notesLanguage != null && capturedMode != RecordingMode.REAL_TIME_TRANSLATION) {
                            val chosen = try {
                                notesLanguage(userPrompt)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                            // language and keys are shared across notes, so a chosen language
                            // stays for later notes; keys are rebuilt with it so format and parser
                            // agree.
                            if (chosen != null && chosen != language) {
                                language = chosen
                                keys = InsightFormat.keys(resourceProvider, chosen)
                            }
                        }

                        turn.prepare()
                        llmRepository.reloadModel()

                        // Check and cache memory pressure state before deciding on auto-unload.
                        llmRepository.checkAndCacheMemoryConstraint()

                        val insightBuilder = StringBuilder()
                        val systemPrompt = buildSystemPrompt(capturedMode, latestSettings, language)
                        // The answer is constrained to the format the parser reads.
                        val grammar = InsightFormat.grammar(capturedMode, keys)
                        val labeled = NotesTopic.prompt(
                            userPrompt,
                            topic,
                            capturedMode,
                            language,
                            resourceProvider,
                        )
                        llmRepository.generateInsight(
                            labeled.text,
                            systemPrompt,
                            maxTokens,
                            grammar,
                        ).collect { token ->
                            insightBuilder.append(token)
                        }
                        val generatedText = insightBuilder.toString().trim()

                        // Parse only after generation completes.
                        val frames = PromptRules.of(systemPrompt)
                        val held = AnswerChecks(labeled.instructions, frames, userPrompt)
                        val parsed = InsightOutputParser.parse(generatedText, capturedMode, keys, held)

                        logDrops(sessionId, parsed)

                        // Nothing is shown for an empty note; translation captions skip the repeat check.
                        val insight = if (parsed.isEmpty()) {
                            null
                        } else if (capturedMode != RecordingMode.REAL_TIME_TRANSLATION) {
                            // A null result means every note and line was a repeat, so nothing is
                            // sent.
                            keptOf(sessionId, parsed, sentFromEarlier)
                        } else {
                            parsed
                        }
                        if (insight != null) {
                            this@channelFlow.send(
                                LlmInsight(
                                    UUID.randomUUID().toString(),
                                    sessionId,
                                    insight.title,
                                    insight.content,
                                    insight.tasks,
                                    currentInferenceTime,
                                    sourceIds,
                                ),
                            )
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown, not reported to onInferenceError, so stopping
                        // the flow is not shown as a failed note.
                        if (e is CancellationException) throw e
                        // Notify the caller of the failed inference.
                        onInferenceError(e)
                    } finally {
                        // Cleanup runs even if the coroutine was cancelled.
                        withContext(NonCancellable) {
                            // The inner finally clears busy and gives back the turn even if
                            // endInference or cleanup throws; otherwise no later note could ever
                            // start.
                            try {
                                llmRepository.endInference()
                                // Record a constrained inference with the prompt length.
                                llmRepository.recordConstrainedInference(userPrompt.length)
                                // Eagerly release model resources for long meetings in memory-constrained mode.
                                if (capturedMode == RecordingMode.LONG_MEETING && llmRepository.isMemoryConstrained()) {
                                    // Only long meetings unload the model, and only when memory
                                    // was found constrained.
                                    llmRepository.cleanup()
                                }
                            } finally {
                                // Release the turn only after the model is released.
                                isLlmBusy.set(false)
                                turn.release()
                            }
                        }
                    }
                }
            }
        }
        // flow completes when transcriptionFlow completes
    }

    /**
     * Keeps what was not sent before and logs how many notes and lines were repeats.
     */
    private fun keptOf(
        sessionId: String,
        parsed: InsightOutputParser.ParsedInsight,
        sent: EarlierNotes,
    ): InsightOutputParser.ParsedInsight? {
        // Counters are read before keep so only this note's repeats are logged; repeatedLines
        // going from 4 to 6 logs 2.
        val (notesBefore, linesBefore) = sent.repeatedNotes to sent.repeatedLines
        val kept = sent.keep(parsed)
        if (sent.repeatedNotes > notesBefore) {
            notesLog.log(NotesLog.RepeatedNotes(sessionId, sent.repeatedNotes - notesBefore))
        }
        if (sent.repeatedLines > linesBefore) {
            notesLog.log(NotesLog.RepeatedNoteLines(sessionId, sent.repeatedLines - linesBefore))
        }
        return kept
    }

    /**
     * Logs the lines the parser dropped, one event per non-zero count.
     */
    private fun logDrops(sessionId: String, parsed: InsightOutputParser.ParsedInsight) {
        // Counts come from the parser, before the repeat check against earlier notes.
        if (parsed.echoes > 0) {
            echoLog.dropped(sessionId, parsed.echoes, PromptEchoLog.What.NOTE_LINES)
        }
        if (parsed.genericTitles > 0) {
            notesLog.log(NotesLog.GenericTitles(sessionId, parsed.genericTitles))
        }
        if (parsed.emptyLines > 0) {
            notesLog.log(NotesLog.EmptyLines(sessionId, parsed.emptyLines))
        }
        if (parsed.ruleEchoes > 0) {
            notesLog.log(
                NotesLog.Dropped(sessionId, parsed.ruleEchoes, NotesLog.Piece.NOTE_LINES, AnswerDrop.RULES),
            )
        }
        if (parsed.otherScript > 0) {
            notesLog.log(
                NotesLog.Dropped(sessionId, parsed.otherScript, NotesLog.Piece.NOTE_LINES, AnswerDrop.OTHER_SCRIPT),
            )
        }
        if (parsed.repeatedLines > 0) {
            notesLog.log(NotesLog.RepeatedLines(sessionId, parsed.repeatedLines))
        }
    }

    /**
     * Calculate interval in milliseconds for the given recording mode.
     */
    private fun calculateIntervalMs(mode: RecordingMode, settings: AppSettings) = when (mode) {
        RecordingMode.SIMPLE_LISTENING -> settings.simpleListeningIntervalSeconds * 1000L
        RecordingMode.SHORT_MEETING -> settings.shortMeetingIntervalSeconds * 1000L
        // A value of 15 gives 15 * 60 * 1000 = 900_000 ms, above the long-interval threshold.
        RecordingMode.LONG_MEETING -> settings.longMeetingIntervalMinutes * 60 * 1000L
        RecordingMode.REAL_TIME_TRANSLATION -> settings.translationIntervalSeconds * 1000L
    }

    /**
     * Get maximum token limit for the given recording mode.
     */
    private fun maxTokensForMode(mode: RecordingMode) = when (mode) {
        RecordingMode.SIMPLE_LISTENING -> MAX_TOKENS_SIMPLE_LISTENING
        RecordingMode.SHORT_MEETING -> MAX_TOKENS_SHORT_MEETING
        RecordingMode.LONG_MEETING -> MAX_TOKENS_LONG_MEETING
        RecordingMode.REAL_TIME_TRANSLATION -> MAX_TOKENS_TRANSLATION
    }

    /**
     * Get the appropriate system prompt based on recording mode and language.
     *
     * @param mode The recording mode
     * @param settings Current app settings (contains prompt overrides as fallback)
     * @param targetLangCode Notes language code, or the translation target in translation mode
     */
    private fun buildSystemPrompt(mode: RecordingMode, settings: AppSettings, targetLangCode: String?): String {
        return when (mode) {
            RecordingMode.REAL_TIME_TRANSLATION -> {
                // In translation the notes language is the target; settings supply it when none is
                // set.
                val lang = targetLangCode ?: settings.translationTargetLanguage
                val targetName = resourceProvider.getTranslationTargetName(lang)
                settings.translationSystemPrompt.replace("{target_language}", targetName)
            }
            // Localized prompt when a language is known, else the prompt from settings.
            else -> if (!targetLangCode.isNullOrEmpty()) {
                resourceProvider.getPromptForMode(mode, targetLangCode)
            } else {
                when (mode) {
                    RecordingMode.SHORT_MEETING -> settings.shortMeetingSystemPrompt
                    RecordingMode.LONG_MEETING -> settings.longMeetingSystemPrompt
                    else -> settings.simpleListeningSystemPrompt
                }
            }
        }
    }
}
