/*
 * Derives views of transcribed segments and their readings through ReadableSegments, keyed by
 * segment id.
 */
package com.lansavio.domain.reading

import com.lansavio.domain.model.SegmentReading
import com.lansavio.domain.model.TranscriptionSegment

/* transcribed lines together with their readings */
class LinesWithReadings(val said: List<TranscriptionSegment>, val readings: List<SegmentReading>){
    val readable = ReadableSegments.of(said, readings)
    /**
     * Unlike readable, which is built once at construction, these recompute on each access.
     */
    val readByReader get() = said.any { ReadableSegments.needsReader(it.text) }
    val hasNeverRead get() = ReadableSegments.neverRead(said, readings).isNotEmpty()
    /**
     * Maps id to text for segments whose id is in readable and whose text needs a reader.
     */
    val saidOfRead get() = readable.map { it.id }.toHashSet().let { kept ->
        said.filter { it.id in kept && ReadableSegments.needsReader(it.text) }
            .associate { it.id to it.text }
    }
}
