package com.lansavio.presentation.main

import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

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
