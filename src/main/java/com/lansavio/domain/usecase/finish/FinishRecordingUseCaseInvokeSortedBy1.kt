/*
 * Comparator ordering transcription segments by their timestamp, smaller timestamps first.
 */
package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSegment

/**
 * Orders segments by timestamp.
 */
private class FinishRecordingUseCaseInvokeSortedBy1<T> : Comparator<TranscriptionSegment> {
    /**
     * Segments with equal timestamps compare as zero.
     */
    override fun compare(
        a: TranscriptionSegment,
        b: TranscriptionSegment,
    ): Int = a.timestamp.compareTo(b.timestamp)
}
