package com.lansavio.domain.reading

import com.lansavio.domain.model.SegmentReading
import com.lansavio.domain.model.TranscriptionSegment

/**
 * Decides which transcription segments need a reader and puts the reader's
 * text in place of theirs.
 *
 * A segment needs a reader when its text holds a Malayalam letter or mark.
 * The store of readings is never changed here.
 */
object ReadableSegments {

    /** Whether the text holds a Malayalam letter or mark. */
    fun needsReader(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val c = text.codePointAt(i)
            if (c in MALAYALAM_BLOCK && (Character.isLetter(c) || isMark(c))) return true
            i += Character.charCount(c)
        }
        return false
    }

    /**
     * The segments as they are to be shown: a segment that needs a reader
     * shows its current, non-blank reading and is left out without one.
     *
     * Returns the input itself, not a copy, when no segment needs a reader.
     */
    fun of(
        segments: List<TranscriptionSegment>,
        readings: List<SegmentReading>,
    ): List<TranscriptionSegment> {
        if (segments.none { needsReader(it.text) }) return segments
        val byLine = readings.associateBy { it.segmentId }
        return segments.mapNotNull { seg ->
            if (!needsReader(seg.text)) return@mapNotNull seg
            val reading = byLine[seg.id]?.takeIf { it.isCurrentFor(seg) }
            when {
                reading == null -> null
                reading.text.isBlank() -> null
                else -> seg.copy(text = reading.text)
            }
        }
    }

    /**
     * The segments with a current, non-blank reading put in place of the text
     * of those that need a reader.
     *
     * Unlike [of], no segment is left out: one without a usable reading keeps
     * its own text.
     */
    fun withReadings(
        segments: List<TranscriptionSegment>,
        readings: List<SegmentReading>,
    ): List<TranscriptionSegment> {
        if (readings.isEmpty()) return segments
        val byLine = readings.associateBy { it.segmentId }
        return segments.map { seg ->
            val reading = byLine[seg.id]
                ?.takeIf { needsReader(seg.text) && it.isCurrentFor(seg) }
                ?.takeIf { it.text.isNotBlank() }
            if (reading != null) seg.copy(text = reading.text) else seg
        }
    }

    /** The complete segments that need a reader and have no current reading. */
    fun unread(
        segments: List<TranscriptionSegment>,
        readings: List<SegmentReading>,
    ): List<TranscriptionSegment> {
        val byLine = readings.associateBy { it.segmentId }
        return segments.filter { seg ->
            seg.isComplete && needsReader(seg.text) &&
                byLine[seg.id]?.isCurrentFor(seg) != true
        }
    }

    /** The complete segments that need a reader and have no reading at all, current or not. */
    fun neverRead(
        segments: List<TranscriptionSegment>,
        readings: List<SegmentReading>,
    ): List<TranscriptionSegment> {
        val read = readings.mapTo(HashSet()) { it.segmentId }
        return segments.filter { it.isComplete && needsReader(it.text) && it.id !in read }
    }

    // The Unicode Malayalam block.
    private val MALAYALAM_BLOCK = 0x0D00..0x0D7F

    private fun isMark(c: Int): Boolean = when (Character.getType(c)) {
        Character.COMBINING_SPACING_MARK.toInt(),
        Character.NON_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt() -> true
        else -> false
    }
}
