/*
 * Orders pairs by the timestamp of their first element, smallest first; the second element never
 * affects the order.
 */
package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.TranscriptionSegment

internal class LinesOfTimestampComparator : Comparator<Pair<TranscriptionSegment, *>> {

    override fun compare(a: Pair<TranscriptionSegment, *>, b: Pair<TranscriptionSegment, *>): Int =
        compareValues(a.first.timestamp, b.first.timestamp)
}
