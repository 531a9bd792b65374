package com.lansavio.feature.stt.datasource

import com.lansavio.data.datasource.RecognitionResult

// Forwards each recognition result, then marks the line's speech span
// in the session audio writer, if one is active.
internal class EmitResult(
        private val emit: suspend (RecognitionResult) -> Unit,
        private val capture: LiveCapture,
    ) : suspend (RecognitionResult) -> Unit {
        override suspend fun invoke(result: RecognitionResult) {
            // Emits before marking, so if emit throws, that span is never marked.
            emit(result)
            val span = result.span
            if (span != null) {
                // The writer is read for each result; when it is null, nothing is marked.
                val writer = capture.audioWriter.get()
                writer?.markLine(result.id, span.startMs, span.endMs)
            }
        }
    }
