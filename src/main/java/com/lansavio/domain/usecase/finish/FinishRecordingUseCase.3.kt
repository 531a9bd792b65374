package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.ReaderNotLoadedException
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.todo.UntouchedFinds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class FinishRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val titleStep: TitleStep,
    private val readingStep: ReadingStep,
    private val insightsStep: InsightsStep,
    private val indexingStep: IndexingStep,
    private val audioLibrary: AudioLibrary?,
    private val matchRelated: MatchRelatedRecordingsUseCase? = null,
    private val untouchedFinds: UntouchedFinds? = null,
    private val sleeper: FinishSleeper? = null,
) {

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
            if (progress.captureLive()) return Outcome.Deferred(FinishStep.Reading, byCapture = true)

            val read = readingStep.read(session.id, progress.onReadingStart)
            // Counts are reported for every reading outcome, including stops and failures, before
            // it is mapped.
            progress.onReading(read.counts)
            return when (read) {
                is ReadingStep.Outcome.Read -> null

                is ReadingStep.Outcome.Stopped ->
                    Outcome.Deferred(FinishStep.Reading, byCapture = true)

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
            Outcome.WaitsForModel(FinishStep.Reading, titleHeld = true)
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
            keptEditedNotes = notesKept,
            keptName = session.nameByOwner && !session.name.isNullOrBlank(),
            keptFinds = finds?.touched ?: 0,
            droppedFinds = finds?.untouched?.size ?: 0,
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

}
