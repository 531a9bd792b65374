package com.lansavio.domain.usecase.finish

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.reading.ReadableSegments
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/**
 * Runs the finish steps in a fixed order. Each step runs only when run.isDue allows it, and a step
 * that may not begin returns run.deferred for that step. A cancellation is always rethrown. Other
 * errors are reported per step when failsTheStepAlone accepts them; any other error ends the
 * finish.
 */
class FinishRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val autoNameSession: AutoNameSessionUseCase,
    private val extractSessionTodos: ExtractSessionTodosUseCase,
    private val mapRecording: MapRecordingUseCase,
    private val refreshThemeSummaries: RefreshThemeSummariesUseCase,
    /** The better-quality transcript pass. */
    private val betterTranscript: BetterTranscriptStep,
    /** Joins the transcript lines. */
    private val transcriptLines: TranscriptLinesStep,
    /** Drops a recording that came out silent. */
    private val discardSilentRecording: DiscardSilentRecordingUseCase,
) {

    suspend operator fun invoke(request: Request, progress: Progress): Outcome {
        if (request.recovered) {
            // A recovered recording that came out silent is dropped; a failed drop ends the finish.
            val discarded = discardSilentRecording(
                request.sessionId,
                false,
                recognizerFailed = request.recognizerFailed,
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
            .sortedBy { it.segmentIndex }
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
                spokenCode = spoken,
                inputCode = firstRead.language,
                insightCode = notesIn,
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
                .sortedBy { it.segmentIndex }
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
                val naming = if (redo != null && !written.wrote && !redo.notesKept) emptyList()
                else null
                val titleIn = titleLanguage(firstRead, transcript)

                autoNameSession(
                    firstRead.id,
                    titleIn,
                    segments = naming,
                    keepName = firstRead.name.takeIf { nameKept },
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
                    refreshThemeSummaries(placed, milestone = 3)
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

    companion object
}
