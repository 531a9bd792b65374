/*
 * Orders time candidates by their start, lowest first; candidates with equal starts compare as
 * zero.
 */
package com.lansavio.domain.usecase.todo

import com.lansavio.domain.time.TimeCandidate

internal class TimesInStartComparator : Comparator<TimeCandidate> {

    override fun compare(a: TimeCandidate, b: TimeCandidate): Int = compareValues(a.start, b.start)
}
