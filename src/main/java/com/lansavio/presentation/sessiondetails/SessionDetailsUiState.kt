package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.finish.FinishingStatus.Phase.RUNNING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_MODEL
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_RECORDING
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.finish.FinishStep

/** Splits text into words on runs of whitespace. */
private val WHITESPACE = Regex("\\s+")

/**
 * True when the live finishing [status] may still produce a note. Deliberate
 * only: every phase and step is named, with no wildcard branch.
 */
internal fun notesAhead(status: FinishingStatus): Boolean =
    when (status.phase) {
        // The note pass may still run once its waits clear.
        WAITING, WAITS_FOR_RECORDING -> true
        // Only a session that has notes to gather gets them.
        WAITS_FOR_MODEL -> !status.noNotes
        RUNNING ->
            when (status.step) {
                // Every step up to and including Notes may still lead to a note.
                FinishStep.Transcript, FinishStep.Lines, FinishStep.Reading, FinishStep.Notes -> true
                // These steps cannot produce a note, so none is ahead.
                FinishStep.Name, FinishStep.Todos, FinishStep.Map -> false
                // A run with no step reported yet still counts as able to produce a note.
                null -> true
            }
    }

/**
 * Whether the complete segments carry at least 20 words.
 */
internal fun holdsWordsForNotes(segments: List<TranscriptionSegment>): Boolean =
    segments
        .asSequence()
        .filter { it.isComplete }
        .sumOf { segment ->
            segment.text.split(WHITESPACE).count { it.isNotEmpty() }
        } >= 20

/**
 * True while the line pass may still write fresh lines. Deliberate only: every
 * phase and step is named, with no wildcard branch.
 */
internal fun mayReplaceLines(status: FinishingStatus): Boolean =
    when (status.phase) {
        // Nothing has started: the first pass may still write.
        WAITING, WAITS_FOR_RECORDING -> true
        // Unlike notesAhead, this phase never counts as writing lines, whatever noNotes holds.
        WAITS_FOR_MODEL -> false
        RUNNING ->
            when (status.step) {
                // The line pass itself: it may still be writing its lines.
                FinishStep.Transcript, FinishStep.Lines -> true
                // A run with no step reported yet is treated as possibly still writing lines.
                null -> true
                // Lines are done.
                FinishStep.Reading, FinishStep.Notes, FinishStep.Name, FinishStep.Todos, FinishStep.Map -> false
            }
    }
