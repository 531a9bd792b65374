package com.lansavio.presentation.main

import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withTimeoutOrNull

internal sealed interface CaptureEvent {
    data class Line(val segment: TranscriptionSegment) : CaptureEvent
    /**
     * End is also emitted after onError handles a segments failure, since catch completes the flow
     * normally; cancellation or an exception thrown by onError emits no End.
     */
    data object End : CaptureEvent

    companion object {
        /**
         * 將外部注入的 segments 轉為 CaptureEvent 串流。
         * 錯誤以 callback 通知上層，catch 範圍只覆蓋 segments 本身（不含後續的 map）。
         * 正常完成時，最後 emit(End)。
         */
        fun of(
            segments: Flow<TranscriptionSegment>,
            onError: suspend (Throwable) -> Unit,
        ): Flow<CaptureEvent> = segments
            .catch { e -> onError(e) }
            .map<TranscriptionSegment, CaptureEvent> { Line(it) }
            .onCompletion { cause -> if (cause == null) emit(End) }
    }
}

/**
 * Collects the segments of [CaptureEvent.Line] events up to the first event that is not a line.
 */
internal fun Flow<CaptureEvent>.linesUntilEnd(): Flow<TranscriptionSegment> =
    takeWhile { it is CaptureEvent.Line }.map { (it as CaptureEvent.Line).segment }

/**
 * Collects the segments of all [CaptureEvent.Line] items.
 */
internal fun Flow<CaptureEvent>.lines(): Flow<TranscriptionSegment> =
    filterIsInstance<CaptureEvent.Line>().map { it.segment }

/**
 * Waits for [collector] up to [guardMs], cancelling it if it has not ended by then. Returns
 * whether it ended within the guard.
 */
internal suspend fun awaitCaptureEnd(collector: Job?, guardMs: Long): Boolean {
    // The block yields true after joining, so null means only that the timeout hit. A null
    // collector counts as ended at once.
    val ended = withTimeoutOrNull(guardMs) {
        collector?.join()
        true
    }
    // cancel() does not wait, so the collector may still be unwinding when false is returned.
    if (ended == null) collector?.cancel()
    return ended != null
}
