/*
 * Removes repeats from new insights, checking each against earlier insights and against notes
 * already kept. keep passes a note through unchanged when it repeats none. Otherwise, unless whole
 * is set, it strips the repeated parts and drops the note if nothing useful is left. repeatedNotes
 * and repeatedLines count these outcomes.
 */
package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.LlmInsight

class EarlierNotes(
    earlier: List<LlmInsight> = emptyList(),
    private val whole: Boolean = false,
) {
    var repeatedLines = 0
        private set
    var repeatedNotes = 0
        private set
    private val notes = earlier
        .map { NoteRepeats.piecesOf(it.title, it.content, it.tasks) }
        .toMutableList()

    /**
     * Synchronized because keep both reads and appends to notes and updates the counters.
     */
    @Synchronized
    fun keep(parsed: InsightOutputParser.ParsedInsight): InsightOutputParser.ParsedInsight? {
        val pieces = NoteRepeats.piecesOf(parsed.title, parsed.content, parsed.tasks)
        if (notes.none { NoteRepeats.repeatsNote(pieces, it) }) {
            notes.add(pieces)
            return parsed
        }
        val left = if (whole) null
        else NoteRepeats.without(parsed.title, parsed.content, parsed.tasks, notes)
        // A note left with blank content and no tasks counts as repeated, even if its title
        // survives.
        if (left == null || (left.content.isBlank() && left.tasks == null)) {
            repeatedNotes++
            return null
        }
        repeatedLines += left.dropped
        val kept = parsed.copy(
            title = left.title,
            content = left.content,
            tasks = left.tasks,
            points = left.points + left.actions,
        )
        // The trimmed version is recorded so that later notes are checked against what was
        // actually kept.
        notes.add(NoteRepeats.piecesOf(kept.title, kept.content, kept.tasks))
        return kept
    }
}
