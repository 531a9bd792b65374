/*
 * Checks how CaptureEvent.of turns a segment flow into capture events. A flow that throws after
 * two segments still yields both lines and then End, and the error goes to the callback. It also
 * checks that linesUntilEnd drops anything after the first End.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CaptureEventTest {

    private fun segment(id: String) = TranscriptionSegment(id, "s1", "text $id", 0L, true)

    @Test
    fun failedSegmentsStillEndTheCaptureAndLinesStopAtTheEnd() = runBlocking {
        val errors = mutableListOf<Throwable>()
        val events = CaptureEvent.of(
            flow {
                emit(segment("a"))
                emit(segment("b"))
                // End still follows the two lines even though the flow finishes by throwing.
                error("recognizer died")
            },
        ) { errors += it }

        assertEquals(
            listOf(CaptureEvent.Line(segment("a")), CaptureEvent.Line(segment("b")), CaptureEvent.End),
            events.toList(),
        )
        assertEquals(listOf("recognizer died"), errors.map { it.message })
        // A line arriving after the end belongs to no recording.
        val afterEnd = flowOf(CaptureEvent.Line(segment("a")), CaptureEvent.End, CaptureEvent.Line(segment("late")))
        // The late line after End is cut off, leaving only a.
        assertEquals(listOf("a"), afterEnd.linesUntilEnd().toList().map { it.id })
    }
}
