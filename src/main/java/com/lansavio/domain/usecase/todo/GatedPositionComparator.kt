package com.lansavio.domain.usecase.todo

internal class GatedPositionComparator : Comparator<TodoPrompt.Line> {

    /**
     * Ascending by position. Ties give 0, so a stable sort keeps input order.
     */
    override fun compare(a: TodoPrompt.Line, b: TodoPrompt.Line): Int = compareValues(a.position, b.position)
}
