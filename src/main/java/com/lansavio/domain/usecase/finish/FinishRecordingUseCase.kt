package com.lansavio.domain.usecase.finish

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.UntouchedFinds
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase
import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.reading.ReadableSegments
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.ReaderNotLoadedException
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import javax.inject.Inject
import com.lansavio.domain.repository.NotEnoughMemoryException
import com.lansavio.domain.model.BatchInsightProgress
import com.lansavio.domain.usecase.llm.FinishingModel
import com.lansavio.domain.repository.LoadStoppedForMemoryException
import kotlinx.coroutines.delay
import com.lansavio.domain.usecase.todo.TodoSource


/**
 * untouchedFinds defaults to null, so it can be left out when constructing this class.
 */
class FinishRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val generateFinalInsight: GenerateFinalInsightUseCase,
    private val generateBatchInsight: GenerateBatchInsightUseCase,
    private val autoNameSession: AutoNameSessionUseCase,
    private val extractSessionTodos: ExtractSessionTodosUseCase,
    private val mapRecording: MapRecordingUseCase,
    private val refreshThemeSummaries: RefreshThemeSummariesUseCase,
    private val notesLanguage: NotesLanguageResolver,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val betterTranscript: BetterTranscriptStep,
    private val transcriptLines: TranscriptLinesStep,
    private val discardSilentRecording: DiscardSilentRecordingUseCase,
    private val readingStep: ReadingStep,
    private val untouchedFinds: UntouchedFinds? = null,
) {

    companion object {
        /**
         * Together with IDLE_RETRY_MS, 15_000 / 1_000 allows at most 15 waits of this length.
         */
        const val IDLE_RETRY_INTERVAL_MS = 1_000L
        const val IDLE_RETRY_MS = 15_000L

        /**
         * Compiled once here rather than on every use. Splitting " a  b" with it gives ["", "a",
         * "b"], so leading whitespace leaves an empty first element.
         */
        private val WHITESPACE = "\\s+".toRegex()

        private const val MIN_WORDS_FOR_NOTES = 20
    }

    /**
     * Runs the finish steps in a fixed order. Each step runs only when run.isDue allows it, and a step
     * that may not begin returns run.deferred for that step. A cancellation is always rethrown. Other
     * errors are reported per step when failsTheStepAlone accepts them; any other error ends the
     * finish.
     */
    suspend operator fun invoke(request: Request, progress: Progress): Outcome {
        if (request.recovered) {
            // A recovered recording that came out silent is dropped; a failed drop ends the finish.
            val discarded = discardSilentRecording(
                request.sessionId,
                false,
                mayLackSpeech = request.recognizerFailed,
            ).rethrowCancellation()
            // true means the recording was dropped. false lets the finish continue.
            if (discarded.getOrNull() == true) return Outcome.Discarded
            if (discarded.isFailure) return Outcome.Finished
        }

        // A session that no longer exists finishes without running any step.
        val firstRead = transcriptionRepository.getSession(request.sessionId).first()
            ?: return Outcome.Finished

        val run = Run(request, progress)

        // A skipped transcript step still hands on the transcript from before.
        var betterTranscript = earlierTranscript(firstRead)
        if (run.isDue(FinishStep.Transcript)) {
            if (!progress.beforeStep(FinishStep.Transcript)) return run.deferred(FinishStep.Transcript)
            try {
                // onBetterTranscript is told only when the pass returns.
                betterTranscript = this.betterTranscript.run(
                    firstRead.id,
                    request.mayChangeModel,
                    progress.onTranscriptStart,
                    progress.onTranscriptProgress,
                    request.recognizerFailed,
                ).also(progress.onBetterTranscript)
            } catch (e: CancellationException) {
                // This catch comes before Throwable so a cancellation is never reported as a step
                // failure.
                throw e
            } catch (e: Throwable) {
                // An error failsTheStepAlone rejects propagates and ends the finish. An accepted
                // one leaves the earlier transcript in place.
                if (!failsTheStepAlone(e)) throw e
                progress.onStepFailed(FinishStep.Transcript, e)
            }
        }

        // Step errors are swallowed, so a cancelled job is stopped here between steps instead.
        coroutineContext.ensureActive()

        // A failed recognizer on a recording that heard nothing drops it when it is still silent.
        if (request.recognizerFailed && heardNothing(betterTranscript)) {
            // This check runs after the transcript step, so a transcript that gained words keeps
            // the recording.
            if (silentNow(firstRead.id)) return Outcome.Discarded
        }

        if (run.isDue(FinishStep.Lines)) {
            if (!progress.beforeStep(FinishStep.Lines)) return run.deferred(FinishStep.Lines)
            try {
                transcriptLines.join(firstRead.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!failsTheStepAlone(e)) throw e
                progress.onStepFailed(FinishStep.Lines, e)
            }

            coroutineContext.ensureActive()
        }

        // Without a model, now or pending, none of the steps below can run.
        if (!request.aiAvailable && !request.modelPending) return Outcome.Finished

        // Only complete segments count, in segment order. The transcript and every later step use
        // this list.
        var segments = transcriptionRepository.getSegmentsBySession(request.sessionId)
            .first()
            .filter { it.isComplete }
            .sortedBy { it.timestamp }
        val transcript = transcriptOf(segments)

        // What was spoken, detected from the words themselves.
        val spoken = LanguageDetector.detect(transcript)
        if (spoken != null) {
            // Without a detected language, the stored input language stays as it was. A failed
            // write is ignored unless it is a cancellation.
            transcriptionRepository.setInputLanguage(firstRead.id, spoken).rethrowCancellation()
        }

        // One language decision for the notes, passed on together with the spoken and input ones.
        val notesIn = insightLanguage(firstRead, transcript)
        progress.onLanguages(
            Languages(
                spoken = spoken,
                recording = firstRead.language,
                notes = notesIn,
            ),
        )

        if (segments.any { ReadableSegments.needsReader(it.text) }) {
            // An outcome from reading ends the finish here.
            readLines(firstRead, request, run)?.let { absent ->
                return absent
            }
            coroutineContext.ensureActive()
            // It ran: the notes must be written in the language the text was read into.
            run.readIn(notesIn)
            // From here on, notes, name, to-dos and map use the read segments, not the stored
            // ones.
            segments = transcriptionRepository.getReadableSegments(firstRead.id)
                .filter { it.isComplete }
                .sortedBy { it.timestamp }
        }

        val redo = if (request.redo) redoOf(firstRead) else null
        redo?.let { progress.onRedo(it) }

        // The state from before the redo is kept before anything is rewritten.
        if (redo != null) {
            // getOrThrow ends the finish if the earlier state cannot be kept, so nothing is
            // rewritten without it.
            transcriptionRepository.keepBeforeRedo(firstRead.id).rethrowCancellation().getOrThrow()
        }

        // A null from any of the note writers defers the Notes step. An accepted error becomes
        // NotesResult.FAILED and does not end the finish.
        val written = when {
            // A step that is not due still reports whether there was too little text.
            !run.isDue(FinishStep.Notes) -> NotesResult(
                wrote = false,
                failed = false,
                tooLittle = tooLittleBefore(firstRead, segments, betterTranscript),
            )
            // A redo that keeps its notes, or a realtime translation, writes none.
            redo != null && (redo.notesKept || firstRead.mode == RecordingMode.REAL_TIME_TRANSLATION) ->
                NotesResult.NONE

            else -> try {
                when {
                    redo == null &&
                        firstRead.insightStrategy == InsightStrategy.END_OF_SESSION ->
                        writeWholeNotes(firstRead, segments, run)

                    // Only after a confirmed replacement of the transcript, and never for realtime captions.
                    redo == null && betterTranscript is BetterTranscript.Replaced &&
                        firstRead.mode != RecordingMode.REAL_TIME_TRANSLATION ->
                        replaceNotes(firstRead, segments, run)

                    // The end-of-session strategy is checked before a replaced transcript, so a
                    // replacement never overrides it.
                    redo == null -> writeTailNote(firstRead, segments, run)

                    else -> writeNotesAgain(firstRead, segments, run)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!failsTheStepAlone(e)) throw e
                progress.onStepFailed(FinishStep.Notes, e)
                NotesResult.FAILED
            } ?: return run.deferred(FinishStep.Notes)
        }
        written.tooLittle?.let { progress.onTooLittleText(it) }

        coroutineContext.ensureActive()

        // A redo that does not keep the name renames a session that already has one. Without notes
        // or words to name there is nothing to name.
        val nameKept = redo != null && !redo.nameKept && !firstRead.name.isNullOrBlank()
        // For example, a redo with nameKept false on a session named "Talk" is due, and passes
        // "Talk" as keepName. A blank name is due without a redo.
        val nameDue = (firstRead.name.isNullOrBlank() || nameKept) &&
            (written.wrote || hasWordsToName(segments))
        if (run.isDue(FinishStep.Name) && nameDue) {
            if (!run.beginAiStep(FinishStep.Name)) return run.deferred(FinishStep.Name)
            try {
                // A redo that neither wrote nor kept notes passes an empty list here instead of
                // null.
                val naming = if (redo != null && !written.wrote && !redo.notesKept) emptyList<LlmInsight>()
                else null
                val titleIn = titleLanguage(firstRead, transcript)

                autoNameSession(
                    firstRead.id,
                    titleIn,
                    notes = naming,
                    replacing = firstRead.name.takeIf { nameKept },
                ).rethrowCancellation().exceptionOrNull()?.let { progress.onStepFailed(FinishStep.Name, it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!failsTheStepAlone(e)) throw e
                progress.onStepFailed(FinishStep.Name, e)
            }

            coroutineContext.ensureActive()
        }

        // A redo finds the to-dos again instead of extracting them fresh.
        if (run.isDue(FinishStep.Todos) && segments.any { it.text.isNotBlank() }) {
            if (!run.beginAiStep(FinishStep.Todos)) return run.deferred(FinishStep.Todos)
            try {
                progress.onTodos(
                    when {
                        redo == null -> extractSessionTodos(firstRead.id)
                        else -> findTodosAgain(firstRead.id)
                    },
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!failsTheStepAlone(e)) throw e
                progress.onStepFailed(FinishStep.Todos, e)
            }

            coroutineContext.ensureActive()
        }

        // A redo whose text is too short for the map, on a session without stored notes, still
        // maps without a model.
        val regenerateFromTranscript = redo != null && run.isDue(FinishStep.Map) &&
            !MapRecordingUseCase.hasEnoughText(segments) && !hasStoredNotes(firstRead.id)

        if (run.isDue(FinishStep.Map) &&
            (MapRecordingUseCase.hasEnoughText(segments) || regenerateFromTranscript)
        ) {
            // Mapping without a model needs no AI step to begin.
            val begun = if (regenerateFromTranscript) {
                // Unlike the model-backed steps, this begins through progress.beforeStep.
                progress.beforeStep(FinishStep.Map)
            } else {
                run.beginAiStep(FinishStep.Map)
            }
            if (!begun) return run.deferred(FinishStep.Map)
            try {
                val result = mapRecording(firstRead.id)
                // Theme summaries are refreshed only after a model-backed mapping that did not fail.
                if (!regenerateFromTranscript &&
                    result != MapRecordingUseCase.Outcome.ModelFailed
                ) {
                    // Any mapping result other than Mapped refreshes with no theme ids.
                    val placed = (result as?
                        MapRecordingUseCase.Outcome.Mapped)?.themeIds ?: emptyList()
                    refreshThemeSummaries(placed, limit = 3)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!failsTheStepAlone(e)) throw e
                progress.onStepFailed(FinishStep.Map, e)
            }
        }

        // No step chose a model in this run.
        if (!run.modelChosen) progress.onNoModelNeeded()

        // Failed notes count only when nothing was written; outside a redo, notes already stored
        // still let the recording finish.
        if (!written.failed || written.wrote) return Outcome.Finished
        if (redo != null) return Outcome.NotesFailed
        return if (hasStoredNotes(firstRead.id)) Outcome.Finished else Outcome.NotesFailed
    }

    /**
     * Runs the reading step for [session]. When the step is not due, a recording that was
     * never read is reported as skipped. Returns null when there is nothing to report.
     */
    private suspend fun readLines(
        session: TranscriptionSession,
        request: Request,
        run: Run,
    ): Outcome? {
        val outcome = Outcome.Unread(Outcome.Unread.Why.SKIPPED)
        val progress = run.progress
        if (run.isDue(FinishStep.Reading)) {
            // A recording with no reading owed at all reports NOTHING: a no-op, not an attempt.
            val decision = readingStep.needs(session.id)
            if (decision == ReadingStep.Needs.NOTHING) return null
            // A reader that is not on the phone: wait for it or mark the recording unread.
            if (decision == ReadingStep.Needs.READER && !readingStep.isOnPhone()) {
                return noReader(request)
            }
            // When progress refuses to start the step, reading is deferred rather than reported
            // unread.
            if (!progress.beforeStep(FinishStep.Reading)) return run.deferred(FinishStep.Reading)
            // Capture may restart while waiting for the speech model, so it is checked again after
            // the wait; a live capture defers reading instead of competing with it.
            if (!progress.captureLive()) progress.awaitSpeechModelFreed()
            if (progress.captureLive()) return Outcome.Deferred(FinishStep.Reading, captureOpening = true)

            val read = readingStep.read(session.id, progress.onReadingStart)
            // Counts are reported for every reading outcome, including stops and failures, before
            // it is mapped.
            progress.onReading(read.counts)
            return when (read) {
                is ReadingStep.Outcome.Read -> null

                is ReadingStep.Outcome.Stopped ->
                    Outcome.Deferred(FinishStep.Reading, captureOpening = true)

                is ReadingStep.Outcome.LoadStopped ->
                    Outcome.LoadStopped(FinishStep.Reading)

                is ReadingStep.Outcome.NotLoaded -> {
                    // If the phone cannot run the reader, it is handled like a missing reader;
                    // otherwise the reader is held off for the reason given.
                    when (read.why) {
                        ReaderNotLoadedException.Why.NOT_ON_PHONE ->
                            noReader(request)
                        else ->
                            Outcome.ReaderHeldOff(FinishStep.Reading, read.why)
                    }
                }

                // The failure is recorded, not thrown past the finishing orchestration.
                is ReadingStep.Outcome.Failed -> {
                    progress.onStepFailed(FinishStep.Reading, read.cause)
                    Outcome.Unread(Outcome.Unread.Why.NOT_READ)
                }
            }
        } else if (readingStep.hasNeverRead(session.id)) {
            return outcome
        }
        return null
    }

    /**
     * Without a reader on the phone: waits for the model when one is pending, otherwise the
     * recording is marked unread.
     */
    private fun noReader(request: Request): Outcome =
        if (request.readerPending) {
            Outcome.WaitsForModel(FinishStep.Reading, reader = true)
        } else {
            Outcome.Unread(Outcome.Unread.Why.NO_READER)
        }

    /**
     * What killing this recording would undo: whether the user has edited a note, whether the
     * name is theirs, and the touched and untouched finds. A failed finds query counts as none.
     */
    private suspend fun redoOf(session: TranscriptionSession): Redo {
        val notesKept = notesEdited(session.id)
        val finds = try {
            untouchedFinds?.of(session.id)
        } catch (cancelled: CancellationException) {
            // Rethrown so that catching Exception does not swallow coroutine cancellation.
            throw cancelled
        } catch (e: Exception) {
            // A failed finds query yields zero kept and zero dropped finds.
            null
        }
        return Redo(
            notesKept = notesKept,
            nameKept = session.nameByOwner && !session.name.isNullOrBlank(),
            todosKept = finds?.touched ?: 0,
            todosReplaced = finds?.untouched?.size ?: 0,
        )
    }

    private suspend fun notesEdited(sessionId: String): Boolean = try {
        // first() takes only the current insights emission instead of collecting the flow
        // indefinitely.
        transcriptionRepository.getInsightsBySession(sessionId).first().any {
            it.editedAt != null
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that catching Exception does not swallow coroutine cancellation.
        throw cancelled
    } catch (e: Exception) {
        // Unsure, so report the notes as edited.
        true
    }

    /**
     * Writes the notes of [session] again from [segments].
     *
     * Returns null when [run] does not let the notes step begin, [NotesResult.FAILED] when
     * no notes could be made or stored, and the too-little verdict when the transcript is
     * too short to write notes from.
     */
    private suspend fun writeNotesAgain(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run,
    ): NotesResult? {
        val transcript = transcriptOf(segments)
        // The whole pass is taken for END_OF_SESSION sessions and for transcripts that one
        // call cannot hold.
        val byParts = session.insightStrategy == InsightStrategy.END_OF_SESSION ||
            transcript.length > GenerateFinalInsightUseCase.maxUserPromptChars(transcript)

        // The same 20-word threshold is used in tooLittleBefore, so the two must change together.
        val needed = 20
        // This check comes before beginAiStep, so a short transcript gets its verdict even when
        // the notes step would never start.
        if (wordsIn(transcript) < needed) {
            // Too little to write notes from: the stored notes are removed, even if the
            // caller is cancelled meanwhile, and the verdict says whether any were kept.
            val removed = withContext(NonCancellable) { storedNotesRemoval(session) }
            return if (removed.isSuccess) tooLittle(transcript, needed, !removed.getOrThrow(), session)
                else NotesResult.FAILED
        }

        if (!run.beginAiStep(FinishStep.Notes)) return null

        val insights: List<LlmInsight>
        // A whole pass that fails anywhere fails the notes, even if some parts already arrived.
        if (byParts) {
            val parts = mutableListOf<LlmInsight>()
            // Each part is collected as it lands; the summary comes last.
            val summary = wholePass(session, segments, run) { parts += it }
            if (summary.isFailure) return NotesResult.FAILED
            // Parts keep their arrival order ahead of the summary, and a successful pass with no
            // summary leaves only the parts.
            insights = parts + listOfNotNull(summary.getOrNull())
        } else {
            val single = generateFinalInsight(
                transcript,
                session.id,
                session.mode,
                run.notesLanguageOf(session, transcript),
                session.topic,
                segments.map { it.id },
                emptyList(),
            ).rethrowCancellation()
            if (single.isFailure) return NotesResult.FAILED
            insights = listOfNotNull(single.getOrNull())
        }
        // An empty result counts as failure, so stored notes are never replaced by nothing.
        if (insights.isEmpty()) return NotesResult.FAILED

        // Notes made by the whole pass are stored as END_OF_SESSION.
        val strategy = if (byParts) InsightStrategy.END_OF_SESSION else session.insightStrategy
        val stored = transcriptionRepository.replaceInsightsMadeAgain(session.id, insights, strategy)
            .rethrowCancellation()
        // A false result from the repository gives NONE, and a failed store gives FAILED.
        return when (stored.getOrNull()) {
            true -> NotesResult(true, false)
            false -> NotesResult.NONE
            null -> NotesResult.FAILED
        }
    }

    /**
     * Extracts the todos of the session again, passing on the finds that are still
     * untouched when such a store is present.
     */
    private suspend fun findTodosAgain(sessionId: String): ExtractSessionTodosUseCase.Outcome {
        // Without a finds store, no old finds are passed in and none are kept.
        val finds = untouchedFinds ?: return extractSessionTodos(sessionId)
        val old = finds.of(sessionId).untouched
        // Once the fresh finds are stored, the old untouched ones are taken away.
        return extractSessionTodos(sessionId, old, takeAway = { ids -> finds.takeAway(sessionId, ids, TodoSource.TRANSCRIBED_AGAIN) })
    }

    /**
     * Removes the stored notes of [session] unless one was edited; true when they were removed.
     */
    private suspend fun storedNotesRemoval(session: TranscriptionSession): Result<Boolean> =
        transcriptionRepository.replaceInsightsMadeAgain(session.id, emptyList(), session.insightStrategy)

    /** Whether [e] fails only the current step rather than the whole finish. */
    private fun failsTheStepAlone(e: Throwable): Boolean =
        when (e) {
            is CancellationException -> false
            else -> e is Exception || e is LinkageError || e is VirtualMachineError
        }

    /**
     * The too-little verdict for [text], or null when it holds at least [neededWords] words.
     */
    private fun tooLittle(text: String, neededWords: Int, notesMayExist: Boolean, session: TranscriptionSession): NotesResult? {
        if (wordsIn(text) >= neededWords) return null
        val tooLittle = TooLittleText(
            wordsIn(text), // the measured side, not max(measured, needed)
            neededWords,
            notesMayExist,
            session.mode == RecordingMode.REAL_TIME_TRANSLATION,
        )
        return NotesResult(false, false, tooLittle)
    }

    /**
     * "Too little text" for a session whose notes were not written in this run: null when
     * notes are stored already or the transcript is long enough.
     */
    private suspend fun tooLittleBefore(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        better: BetterTranscript?,
    ): TooLittleText? {
        if (hasStoredNotes(session.id)) return null
        val incremental = session.insightStrategy != InsightStrategy.END_OF_SESSION &&
            (better !is BetterTranscript.Replaced || session.mode == RecordingMode.REAL_TIME_TRANSLATION)
        // notesMayExist is false because hasStoredNotes has just reported none.
        return tooLittle(transcriptOf(segments), 20, false, session)?.tooLittle
    }

    // If the stored notes can't be read, assume there are some.
    private suspend fun hasStoredNotes(sessionId: String): Boolean = try {
        transcriptionRepository.getInsightsBySession(sessionId).first().isNotEmpty()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below cannot turn a cancelled coroutine into a
        // true result.
        throw e
    } catch (e: Exception) {
        true
    }

    private fun heardNothing(better: BetterTranscript): Boolean =
        better is BetterTranscript.Skipped && better.reason == BetterTranscript.Reason.NoSpeech

    private suspend fun silentNow(sessionId: String): Boolean =
        discardSilentRecording(sessionId, true, false, false)
            .rethrowCancellation()
            .getOrNull() == true

    private fun earlierTranscript(session: TranscriptionSession): BetterTranscript {
        val model = SpeechModelId.ofTranscript(session.transcriptModel)
        // A transcript from a live model, or from a model that cannot be identified, is not
        // treated as an earlier better transcript.
        return if (model != null && model !in RecordingLanguage.LIVE_MODELS) {
            BetterTranscript.Replaced(model)
        } else {
            BetterTranscript.Skipped(null, BetterTranscript.Reason.Off)
        }
    }

    private suspend fun writeWholeNotes(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run
    ): NotesResult? {
        // This check comes before beginAiStep, so a short transcript never starts the notes step.
        tooLittleForPass(session, segments)?.let { return it }
        if (!run.beginAiStep(FinishStep.Notes)) return null

        val pieces = mutableListOf<LlmInsight>()
        val whole = wholePass(session, segments, run) { pieces += it }
        val insights = pieces + listOfNotNull(whole.getOrNull())
        // Parts received before a failed whole pass are still kept, and the failure is reported
        // through failed.
        if (insights.isEmpty()) return NotesResult(wrote = false, failed = whole.isFailure)

        val stored = transcriptionRepository
            .replaceInsights(session.id, insights, InsightStrategy.END_OF_SESSION)
            .rethrowCancellation()
            .isSuccess
        return NotesResult(wrote = stored, failed = !stored || whole.isFailure)
    }

    /**
     * Swap this session's AI notes for a fresh set. A failed whole pass stores nothing, not even
     * the parts already received. Returns null when [Run.beginAiStep] refuses the step.
     */
    private suspend fun replaceNotes(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run
    ): NotesResult? {
        tooLittleForPass(session, segments)?.let { return it }
        if (!run.beginAiStep(FinishStep.Notes)) return null

        val pieces = mutableListOf<LlmInsight>()
        val whole = wholePass(session, segments, run) { pieces += it }
        // Returning here skips replaceInsights, so the notes already stored stay as they were.
        whole.onFailure { return NotesResult(wrote = false, failed = true) }

        val insights = pieces + listOfNotNull(whole.getOrNull())
        // When nothing came back, replaceInsights is not called and the stored notes are left in
        // place.
        if (insights.isEmpty()) return NotesResult.NONE

        val stored = transcriptionRepository
            .replaceInsights(session.id, insights, InsightStrategy.END_OF_SESSION)
            .rethrowCancellation()
            .isSuccess
        return NotesResult(wrote = stored, failed = !stored)
    }

    private suspend fun tooLittleForPass(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>
    ): NotesResult? {
        val transcript = transcriptOf(segments)
        // With the threshold at 20, a 19-word transcript goes to tooLittle and a 20-word one goes
        // on to the pass.
        if (wordsIn(transcript) >= MIN_WORDS_FOR_NOTES) return null
        return tooLittle(transcript, MIN_WORDS_FOR_NOTES, hasStoredNotes(session.id), session)
    }

    /**
     * One whole-transcript pass. With [onPart] each finished part is handed
     * over as it lands.
     */
    private suspend fun wholePass(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run,
        onPart: (LlmInsight) -> Unit,
    ): Result<LlmInsight?> {
        val transcript = transcriptOf(segments)

        return generateBatchInsight(
            segments = segments,
            sessionId = session.id,
            mode = session.mode,
            language = run.notesLanguageOf(session, transcript),
            topic = session.topic,
            onProgress = run.progress.onBatchProgress,
            onPart = { part -> onPart(part) },
        ).rethrowCancellation().also {
            // Stop here if the coroutine was cancelled meanwhile.
            coroutineContext.ensureActive()
        }
    }

    private suspend fun writeTailNote(
        session: TranscriptionSession,
        segments: List<TranscriptionSegment>,
        run: Run,
    ): NotesResult? {
        // first() takes one snapshot of stored insights; the tail and the prompt are both built
        // against it.
        val existing = transcriptionRepository.getInsightsBySession(session.id).first()
        val tail = RecordingTail.of(segments, existing)
        val text = transcriptOf(tail)

        // Nothing new to note when the tail is empty but notes already exist;
        // text too long for one request goes through [replaceNotes] instead.
        if (text.isEmpty() && existing.isNotEmpty()) return NotesResult.NONE
        // Real-time translation sessions skip this: even an over-long tail goes to a single final
        // request.
        if (text.length > GenerateFinalInsightUseCase.maxUserPromptChars(text) &&
            session.mode != RecordingMode.REAL_TIME_TRANSLATION
        ) {
            return replaceNotes(session, segments, run)
        }

        // A non-null result from tooLittle ends the step before any request.
        tooLittle(text, neededWords = 20, notesMayExist = existing.isNotEmpty(), session)?.let { return it }

        // Returns null, not NotesResult.NONE, when the notes step is not begun.
        if (!run.beginAiStep(FinishStep.Notes)) return null
        val outcome = generateFinalInsight(
            fullTranscript = text,
            sessionId = session.id,
            mode = session.mode,
            language = run.notesLanguageOf(session, text),
            topic = session.topic,
            // Ids of the same tail segments [text] was built from.
            pendingSegmentIds = tail.map { it.id },
            existingInsights = existing,
        )

        return storeNote(outcome)
    }

    /** Persists a generated note; a rejected save matches a failed generation. */
    private suspend fun storeNote(outcome: Result<LlmInsight?>): NotesResult {
        val note = outcome.rethrowCancellation()
        if (note.isFailure) return NotesResult(wrote = false, failed = true)
        // A successful generation with no note saves nothing and counts as neither success nor
        // failure.
        val saved = note.getOrNull() ?: return NotesResult.NONE
        val stored = transcriptionRepository.saveInsight(saved).rethrowCancellation()
        // A failed save is marked failed, like a failed generation.
        return NotesResult(wrote = stored.isSuccess, failed = stored.isFailure)
    }

    /**
     * Language of generated text: a real-time session's output language,
     * otherwise whatever the resolver derives from [text].
     */
    private suspend fun insightLanguage(
        session: TranscriptionSession,
        text: String,
    ): String? =
        if (session.mode == RecordingMode.REAL_TIME_TRANSLATION) {
            session.outputLanguage
        } else {
            notesLanguage.resolve(session.id, text)
        }

    /** Language for the recording's title, as [readingLanguage] resolves it. */
    private suspend fun titleLanguage(
        session: TranscriptionSession,
        text: String,
    ): String = readingLanguage(notesLanguage, session, text)

    /** Whether [segments] hold enough spoken text to name something from: at least four words. */
    private fun hasWordsToName(segments: List<TranscriptionSegment>): Boolean =
        segments.sumOf { wordsIn(it.text) } >= 4

    /**
     * Segments are trimmed and joined by one space, so [" a ", "", "b"] gives "a  b"; an empty
     * segment still adds a space.
     */
    private fun transcriptOf(segments: List<TranscriptionSegment>): String = segments
        .joinToString(" ") { it.text.trim() }
        .trim()

    /** Counted by [WHITESPACE]-splitting. */
    private fun wordsIn(text: String): Int = text.trim().split(WHITESPACE).count { it.isNotEmpty() }

    /** Cancellation must unwind the whole pipeline rather than become a value. */
    private fun <T> Result<T>.rethrowCancellation(): Result<T> {
        val error = exceptionOrNull()
        // java.util.concurrent.CancellationException is the same type coroutine cancellation uses,
        // so a cancelled job is never reported as a failed note.
        if (error is CancellationException) throw error
        return this
    }

    data class Languages(
        val spoken: String?,
        val recording: RecordingLanguage,
        val notes: String?,
    )


    /** States seen while waiting for the model. */
    sealed interface ModelWait {

        data object CaptureStarted : ModelWait
        data class Room(val tries: Int) : ModelWait
        /**
         * Short and StillShort carry the same memory error, so only the type tells the two apart.
         */
        data class Short(val noRoom: NotEnoughMemoryException) : ModelWait
        data class StillShort(val noRoom: NotEnoughMemoryException) : ModelWait
    }

    /** Result of writing the notes. */
    private class NotesResult(
        val wrote: Boolean,
        val failed: Boolean,
        val tooLittle: TooLittleText? = null,
    ) {
        companion object {
            /**
             * Both constants leave tooLittle null and differ only in failed.
             */
            val NONE = NotesResult(wrote = false, failed = false)
            val FAILED = NotesResult(wrote = false, failed = true)
        }
    }

    sealed interface Outcome {
        data object Finished : Outcome
        data object Discarded : Outcome
        /**
         * By default noRoom is null and captureOpening false, so a bare step carries neither.
         */
        data class Deferred(
            val step: FinishStep,
            val noRoom: NotEnoughMemoryException? = null,
            val captureOpening: Boolean = false,
        ) : Outcome
        data class ReaderHeldOff(
            val step: FinishStep,
            val why: ReaderNotLoadedException.Why,
        ) : Outcome
        /**
         * This Why is separate from the reader exception's Why used by ReaderHeldOff.
         */
        data class Unread(val why: Why) : Outcome {
            enum class Why { NO_READER, NOT_READ, SKIPPED }
        }
        data class WaitsForModel(
            val step: FinishStep,
            val reader: Boolean = false,
        ) : Outcome
        data class LoadStopped(val step: FinishStep) : Outcome
        data object NotesFailed : Outcome
    }

    /**
     * Holds the request, redo outcome and progress hooks of a finish run. Only sessionId and
     * aiAvailable lack defaults in Request. A bare Progress() lets every step go ahead: beforeStep and
     * awaitCaptureSettled return true and awaitSpeechModelFreed returns at once. It reports no live
     * capture and zero capture growth, and drops every event.
     */
    /** The inputs of a finish run for one session. */
    data class Request(
        val sessionId: String,
        val aiAvailable: Boolean,
        val mayChangeModel: Boolean = true,
        val resumeFrom: FinishStep? = null,
        val recovered: Boolean = false,
        val recognizerFailed: Boolean = false,
        val modelPending: Boolean = false,
        val readerPending: Boolean = false,
        val redo: Boolean = false,
    )

    /**
     * The outcome of a redo: whether the notes and the name were kept, and how many todos were
     * kept or replaced.
     */
    data class Redo(
        val notesKept: Boolean,
        val nameKept: Boolean,
        val todosKept: Int,
        val todosReplaced: Int,
    )

    /** The per-step observation hooks. Every one has a default. */
    class Progress(
        val beforeStep: suspend (FinishStep) -> Boolean = { true },
        val onModel: (FinishingModel) -> Unit = {},
        val onBatchProgress: (BatchInsightProgress) -> Unit = {},
        val onTranscriptStart: (BetterTranscriptRun) -> Unit = {},
        val onTranscriptProgress: (Float) -> Unit = {},
        val onBetterTranscript: (BetterTranscript) -> Unit = {},
        val captureLive: () -> Boolean = { false },
        val awaitSpeechModelFreed: suspend () -> Unit = {},
        val onModelWait: (ModelWait) -> Unit = {},
        val onTodos: (ExtractSessionTodosUseCase.Outcome) -> Unit = {},
        val onStepFailed: (FinishStep, Throwable) -> Unit = { _, _ -> },
        val onTooLittleText: (TooLittleText) -> Unit = {},
        val onNoModelNeeded: () -> Unit = {},
        val awaitCaptureSettled: suspend () -> Boolean = { true },
        val onLanguages: (Languages) -> Unit = {},
        val captureGrowthBytes: () -> Long = { 0L },
        val onReadingStart: (ReadingRun) -> Unit = {},
        val onReading: (ReadingStep.Counts) -> Unit = {},
        val onRedo: (Redo) -> Unit = {},
    )

    /**
     * One finishing run of a recording: holds the chosen model and the reason an AI step
     * was put off.
     */
    private inner class Run(
        private val request: Request,
        val progress: Progress,
    ) {
        private var read = false
        private var readLanguage: String? = null
        private var modelReady = false
        private var noRoom: NotEnoughMemoryException? = null
        private var captureOpening = false
        private var waitsForModel = false
        private var loadStopped = false

        /** Whether a finishing model is ready for this run. */
        val modelChosen: Boolean get() = modelReady

        /** Records the language the notes were found to read in during this run. */
        fun readIn(language: String?) {
            read = true
            readLanguage = language
        }

        /**
         * The language the notes read in: the one recorded by [readIn], otherwise worked
         * out by [insightLanguage].
         */
        suspend fun notesLanguageOf(session: TranscriptionSession, text: String): String? =
            if (read) {
                readLanguage
            } else {
                insightLanguage(session = session, text = text)
            }

        /** Whether [step] lies at or after the step the request resumes from. */
        fun isDue(step: FinishStep): Boolean {
            // With no resume step set, every step is due.
            val from = request.resumeFrom ?: return true
            return step >= from
        }

        /**
         * The gate in front of an AI step: true when the step may run now. The model is
         * chosen on the first AI step and reused after.
         */
        suspend fun beginAiStep(step: FinishStep): Boolean {
            // Checked before beforeStep, so a run without AI always reports WaitsForModel.
            if (!request.aiAvailable) {
                waitsForModel = true
                return false
            }
            if (!progress.beforeStep(step)) return false
            if (modelReady) return true
            // Without leave to change the model the live model is used as is; a null from
            // chooseModel means this step is put off.
            val model = if (!request.mayChangeModel) FinishingModel.Live else chooseModel() ?: return false
            // A switched model needs no live load and counts as ready at once.
            if (model == FinishingModel.Switched) {
                modelReady = true
                progress.onModel(model)
                return true
            }
            // A load stopped for memory leaves modelReady false, so the next AI step tries to load
            // the model again.
            if (liveLoadStopped()) return false
            modelReady = true
            progress.onModel(model)
            return true
        }

        /**
         * Loads the live model; true when that load was stopped for lack of memory. Other
         * load failures are let pass, cancellation is rethrown.
         */
        private suspend fun liveLoadStopped(): Boolean {
            val failure = loadFinishingModel.loadLive().exceptionOrNull() ?: return false
            // Rethrown so that cancelling the run is not taken for a failed load.
            if (failure is CancellationException) throw failure
            loadStopped = failure is LoadStoppedForMemoryException
            return loadStopped
        }

        /**
         * Chooses the finishing model, retrying while memory is short. Null when the step
         * is put off because a capture is running or opening.
         */
        private suspend fun chooseModel(): FinishingModel? {
            if (progress.captureLive()) return besideCapture()
            progress.awaitSpeechModelFreed()
            // The capture may have started while waiting for the speech model, so it is checked
            // again before loading.
            if (progress.captureLive()) return deferredForOpening()
            var model = loadFinishingModel()
            // Any load that did not fall back for lack of memory is returned at once, with no
            // waiting.
            var fellBack = lackOfMemory(model) ?: return model
            progress.onModelWait(ModelWait.Short(fellBack))
            // Up to 16 loads in all, a second apart.
            var tries = 1
            while (tries < 16) {
                delay(1000L)
                if (progress.captureLive()) return deferredForCapture(noRoom = fellBack)
                model = loadFinishingModel()
                fellBack = lackOfMemory(model) ?: run {
                    // Room is only reported for a switched model loaded after waiting; tries is
                    // the number of loads that fell short before it.
                    if (model == FinishingModel.Switched) progress.onModelWait(ModelWait.Room(tries))
                    return model
                }
                tries++
            }
            // After 16 loads all fell back for lack of memory, the fallen-back model is still used
            // unless a capture has started.
            if (progress.captureLive()) return deferredForCapture(noRoom = fellBack)
            progress.onModelWait(ModelWait.StillShort(fellBack))
            return model
        }

        /**
         * Loads the model while a capture runs, leaving room for the capture's growth. Null
         * when the capture has not settled or memory is short.
         */
        private suspend fun besideCapture(): FinishingModel? {
            return if (!progress.awaitCaptureSettled()) {
                deferredForOpening()
            } else {
                val growth = progress.captureGrowthBytes()
                val model = loadFinishingModel(growth)
                // Beside a running capture a fallen-back model is not used; the step is put off
                // and the memory shortfall kept.
                lackOfMemory(model)?.also { noRoom = it }?.let { return null }
                model
            }
        }

        /** Puts the step off because a capture started while waiting for memory. */
        private fun deferredForCapture(noRoom: NotEnoughMemoryException): FinishingModel? {
            progress.onModelWait(ModelWait.CaptureStarted)
            this.noRoom = noRoom
            return null
        }

        /** Puts the step off because a capture is opening. */
        private fun deferredForOpening(): FinishingModel? {
            captureOpening = true
            return null
        }

        /** The lack of memory a fallen-back model was loaded for, if that was the cause. */
        private fun lackOfMemory(model: FinishingModel): NotEnoughMemoryException? =
            ((model as? FinishingModel.FellBack)?.cause as? NotEnoughMemoryException)

        /** The outcome for a step that was put off, by the reason recorded in this run. */
        fun deferred(step: FinishStep): Outcome {
            // Order sets the reason: no AI outranks a stopped load, which outranks any other
            // put-off step.
            if (waitsForModel) return Outcome.WaitsForModel(step = step)
            if (loadStopped) return Outcome.LoadStopped(step = step)
            return Outcome.Deferred(step = step, noRoom = noRoom, captureOpening = captureOpening)
        }

        /**
         * Runs [work]; a failure that fails only this step is reported and [fallback]
         * returned instead.
         */
        suspend inline fun <T> bestEffort(step: FinishStep, fallback: T, work: () -> T): T =
            try {
                work()
            } catch (error: CancellationException) {
                // Caught ahead of Throwable so that cancellation is never reported as a step
                // failure.
                throw error
            } catch (error: Throwable) {
                // Any other failure ends the whole run, not just this step.
                if (!failsTheStepAlone(error)) throw error
                progress.onStepFailed(step, error)
                fallback
            }
    }

    /** A text too short to finish: its word count, the words needed and what would still be kept. */
    data class TooLittleText(
        val words: Int,
        val neededWords: Int,
        val keepsNotes: Boolean,
        val translation: Boolean,
    ) {
        /** True when neither notes nor a translation would be kept. */
        val leavesNoNotes: Boolean get() = !keepsNotes && !translation
    }
}
