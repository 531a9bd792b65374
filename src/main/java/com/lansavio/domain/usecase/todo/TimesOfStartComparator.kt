/*
 * Compares ExplicitTodoSpotter time spans by start alone, so sorted spans run from the lowest
 * start upward.
 */
package com.lansavio.domain.usecase.todo

internal class TimesOfStartComparator : Comparator<ExplicitTodoSpotter.TimeSpan> {

    override fun compare(a: ExplicitTodoSpotter.TimeSpan, b: ExplicitTodoSpotter.TimeSpan): Int =
        compareValues(a.start, b.start)
}
