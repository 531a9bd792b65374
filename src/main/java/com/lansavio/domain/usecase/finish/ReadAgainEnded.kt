package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.finish.ReadingStep.Counts
import com.lansavio.domain.usecase.finish.ReadingStep.LineRead
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * Reads each window of lines as a single line, joining a multi-line window by its
 * trimmed texts, counts every result as kept and reports it to [onLine].
 */
internal suspend fun ReadingStep.readAgainEnded(
    windows: List<List<TranscriptionSegment>>,
    counts: Ref.ObjectRef<Counts>,
    onLine: (LineRead) -> Unit,
) {
    reader.withReader { loaded ->
        windows.forEach { lines ->
            coroutineContext.ensureActive()
            // An empty window throws here, so every window needs at least one line.
            val first = lines.first()
            // A multi-line window keeps the first line's other fields, e.g. texts "a " and " b"
            // read as "a b".
            val probe = if (lines.size == 1) first else first.copy(text = lines.joinToString(" ") { it.text.trim() })
            val (output, verdict) = readOne(loaded, probe)
            // Every window counts as kept, whatever the verdict.
            counts.element = counts.element.plus(verdict, true)
            onLine(LineRead(first, output, verdict, lines))
        }
    }
}
