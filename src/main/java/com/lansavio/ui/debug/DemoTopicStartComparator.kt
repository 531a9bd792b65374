/*
 * Orders demo topics ascending by the start time found at each topic's demo index in startTimes.
 */
package com.lansavio.ui.debug

import kotlin.comparisons.compareValues

internal class DemoTopicStartComparator(
    private val startTimes: List<Long>,
) : Comparator<DemoData.DemoTopic> {
    /**
     * Each topic's demo value must be a valid index into startTimes; equal times compare as 0.
     */
    override fun compare(
        a: DemoData.DemoTopic,
        b: DemoData.DemoTopic,
    ): Int = compareValues(startTimes[a.demo], startTimes[b.demo])
}
