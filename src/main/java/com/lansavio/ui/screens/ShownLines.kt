package com.lansavio.ui.screens

/** Mutable holder for the shown [TranscriptLines]. */
internal class ShownLines {
    /**
     * Starts as TranscriptLines.none until a caller assigns other lines.
     */
    var lines: TranscriptLines = TranscriptLines.None
}
