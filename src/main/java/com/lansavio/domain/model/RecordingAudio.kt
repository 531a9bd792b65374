package com.lansavio.domain.model

/**
 * The audio that produced a session's segments, so a line can be heard rather than
 * only read.
 *
 * [runs] maps wall-clock times onto the flat audio timeline, since a recording may be
 * made of several separately started pieces. [lines] holds measured spans for lines
 * keyed by segment id; lines without one are placed from their timestamp.
 *
 * [durationMs] is the audio's own length.
 */
data class RecordingAudio(
    val sessionId: String,
    val path: String,
    val durationMs: Long,
    val runs: List<AudioRun> = emptyList(),
    val lines: Map<String, AudioSpan> = emptyMap(),
    val encoding: AudioEncoding = AudioEncoding.WAV,
    val kept: Boolean = false,
    val sizeBytes: Long = 0
) {
    /**
     * Where a line was spoken, in the flat audio timeline.
     *
     * A measured span in [lines] is used as is; otherwise the line is placed
     * [UNKNOWN_LINE_LEAD_MS] before the position of its timestamp. The result is
     * clamped to the audio.
     */
    fun startOf(segment: TranscriptionSegment, recordingStart: Long): Long {
        val told = lines[segment.id]
        val ms = when {
            told != null -> told.startMs
            else -> positionAt(segment.timestamp, recordingStart) - UNKNOWN_LINE_LEAD_MS
        }
        // Clamping stops the lead from going negative. A line at 3 s with no span starts at 0, not
        // at -2 s.
        return ms.coerceIn(0, durationMs)
    }

    /**
     * Maps a wall-clock time to a position in the audio, using the last run that had
     * started by then (or the first run), or the recording start when there are no runs.
     */
    fun positionAt(time: Long, recordingStart: Long): Long {
        if (runs.isEmpty()) {
            // With no runs, the position is the time elapsed since recordingStart.
            return (time - recordingStart).coerceIn(0, durationMs)
        }
        // A time before every run gives -1 here, so the first run is used and the result clamps to
        // its start.
        val run = runs.indexOfLast { it.startedAt <= time }.coerceAtLeast(0)
        val current = runs[run]
        // Clamp into this run so a time never lands past the start of the next run.
        val end = runs.getOrNull(run + 1)?.startMs ?: durationMs
        // maxOf covers a next run that does not start after this one, which would otherwise make
        // coerceIn throw on an empty range. Example: startMs 10_000, startedAt 100_000, next
        // startMs 25_000, time 120_000 gives 30_000, clamped to 25_000.
        return (current.startMs + (time - current.startedAt)).coerceIn(current.startMs, maxOf(current.startMs, end))
    }

    /** The inverse of [positionAt]: an absolute time from a position. */
    fun wallClockAt(positionMs: Long, recordingStart: Long): Long {
        // Unlike positionAt, this result is not clamped. With a first run at startMs 500, position
        // 200 maps 300 ms before that run's startedAt.
        val run = runs.lastOrNull { it.startMs <= positionMs } ?: runs.firstOrNull()
            ?: return recordingStart + positionMs
        return run.startedAt + (positionMs - run.startMs)
    }

    /** The id of the last line that starts at or before [positionMs], if any. */
    fun lineAt(positionMs: Long, segments: List<TranscriptionSegment>, recordingStart: Long): String? =
        segments.lastOrNull { startOf(it, recordingStart) <= positionMs }?.id

    companion object {
        /** How far before its timestamp position a line without a measured span is placed. */
        const val UNKNOWN_LINE_LEAD_MS = 5_000L
    }
}
