/*
 * Comparator that ranks transcription segments ascending by timestamp.
 */
package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSegment

/**
 * Orders segments by timestamp.
 */
private class FinishRecordingUseCaseInvokeSortedBy2<T> : Comparator<TranscriptionSegment> {
    /**
     * Ties on timestamp yield zero, leaving neither segment first.
     */
    override fun compare(
        a: TranscriptionSegment,
        b: TranscriptionSegment,
    ): Int = a.timestamp.compareTo(b.timestamp)
}
