/*
 * Orders transcription segments oldest first, comparing only their timestamps; equal timestamps
 * compare as zero.
 */
package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSegment

/** Orders segments by ascending timestamp. */
class TimestampComparator : Comparator<TranscriptionSegment> {
    /**
     * Negative when a is earlier than b.
     */
    override fun compare(a: TranscriptionSegment, b: TranscriptionSegment): Int =
        compareValues(a.timestamp, b.timestamp)
}
