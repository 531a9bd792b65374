package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.finish.ReadingStep.Counts
import com.lansavio.domain.usecase.finish.ReadingStep.Verdict
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * Reads `lines` and then, in a second pass, the session's unread lines that have not
 * been read yet with the same text. Stops after two passes or when nothing is left.
 */
internal suspend fun ReadingStep.readEnded(
    lines: List<TranscriptionSegment>,
    counts: Ref.ObjectRef<Counts>,
    read: HashSet<Pair<String, String>>,
    sessionId: String,
) {
    reader.withReader { loaded ->
        var pending = lines
        var pass = 1

        while (true) {
            pending.forEach { seg ->
                coroutineContext.ensureActive()
                val (output, verdict) = readOne(loaded, seg)
                // A KEPT verdict is taken to carry an output; any other verdict is counted with
                // empty text.
                val spoken = if (verdict == Verdict.KEPT) output!!.text.trim() else ""
                counts.element = counts.element.plus(verdict, keep(seg, spoken, output?.meanLogProb))
                // Keyed on id and text, so an edited line is read again in the second pass.
                read.add(seg.id to seg.text)
            }
            if (pass == 2) break
            pass = 2
            // The second pass takes only unread lines whose id and text pair was not read in the
            // first pass.
            pending = unread(sessionId).filter { it.id to it.text !in read }
            // Nothing new means the counts stay as they are.
            if (pending.isEmpty()) break
            // Only the second-pass lines are added to the total here.
            counts.element = counts.element.copy(lines = counts.element.lines + pending.size)
        }
    }
}
