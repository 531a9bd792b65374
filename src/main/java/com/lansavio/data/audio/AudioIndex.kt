package com.lansavio.data.audio

import com.lansavio.domain.model.AudioRun
import com.lansavio.domain.model.AudioSpan

/**
 * Text index of a session's audio: one entry per line, with space-separated
 * fields for capture runs, line spans and the `keep` flag.
 */
object AudioIndex {
    private val SPACES = Regex(" +")

    /**
     * A `run` entry: when the run started and its offset in the audio.
     */
    fun run(run: AudioRun): String = "run ${run.startedAt} ${run.startMs}\n"

    /**
     * A line's span in the audio. Null when [id] is empty or contains
     * whitespace, which the space-separated format can't hold.
     */
    fun line(id: String, span: AudioSpan): String? {
        if (id.isEmpty() || id.any { it.isWhitespace() }) return null
        return "line $id ${span.startMs} ${span.endMs}\n"
    }

    /**
     * The `keep` flag, written as 1 or 0.
     */
    fun keep(kept: Boolean): String = "keep ${if (kept) 1 else 0}\n"

    fun format(
        runs: List<AudioRun>,
        lines: Map<String, AudioSpan>,
        kept: Boolean,
    ): String =
        buildString {
            runs.forEach { append(run(it)) }
            // An id the format can't hold is dropped, so parsing this output may yield fewer lines
            // than the map had.
            lines.forEach { (id, span) -> line(id, span)?.let(::append) }
            // Only a true flag is written; parse reads a missing keep entry as false.
            if (kept) append(keep(true))
        }

    /** Tolerant by design: unknown or malformed entries are skipped rather
     * than failing the whole index. */
    fun parse(text: String): Entries {
        val runs = mutableListOf<AudioRun>()
        val lines = mutableMapOf<String, AudioSpan>()
        var kept = false
        for (raw in text.lineSequence()) {
            // Splits on spaces only, not tabs; a blank line gives one empty field, which matches
            // no entry.
            val fields = raw.trim().split(SPACES)
            when (fields.firstOrNull() ?: continue) {
                "run" -> {
                    if (fields.size != 3) continue
                    val startedAt = fields[1].toLongOrNull() ?: continue
                    val startMs = fields[2].toLongOrNull() ?: continue
                    if (startMs < 0) continue
                    runs += AudioRun(startedAt, startMs)
                }
                "line" -> {
                    if (fields.size != 4) continue
                    val start = fields[2].toLongOrNull() ?: continue
                    val end = fields[3].toLongOrNull() ?: continue
                    // Requires 0 <= start <= end.
                    if (start !in 0..end) continue
                    // A repeated id keeps the span from its last entry.
                    lines[fields[1]] = AudioSpan(start, end)
                }
                "keep" -> {
                    if (fields.size != 2) continue
                    when (fields[1]) {
                        "1" -> kept = true
                        "0" -> kept = false
                        else -> {}
                    }
                }
            }
        }
        // Runs are sorted by offset, so the last run, which lastCaptureEndMs reads, has the
        // largest offset. For example, startedAt 1000, startMs 5000 and duration 8000 give 4000.
        return Entries(runs.sortedBy { it.startMs }, lines, kept)
    }

    class Entries(
        val runs: List<AudioRun>,
        val lines: Map<String, AudioSpan>,
        val kept: Boolean = false,
    ) {
        /**
         * Where capture ends, read off the last run alone: its start time
         * plus the audio past its offset, or null when there are no runs.
         */
        fun lastCaptureEndMs(durationMs: Long): Long? =
            runs.lastOrNull()?.let { it.startedAt + (durationMs - it.startMs).coerceAtLeast(0) }
    }
}
