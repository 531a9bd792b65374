/*
 * Gathers the pieces of one time phrase into a single expression. accepts decides whether a piece
 * may join, given the pieces already held, and add stores it without checking. add puts the piece
 * in its slot, extends the token span and moves dayEnd or clockEnd. The parser later reads hasDay
 * and hasExactDay to decide whether this expression needs a day lent from a neighbour, or can lend
 * one.
 */
package com.lansavio.domain.time

internal class Expression {

    /**
     * Token indices of the span, -1 until the first add; to is exclusive, since the parser reads
     * tokens[to - 1].
     */
    var from = -1
        private set
    var to = -1
        private set

    /**
     * Exclusive token end of the last day-setting piece and of the clock piece; both stay -1 if
     * none was added.
     */
    var dayEnd = -1
        private set
    var clockEnd = -1
        private set

    var clock: ClockPiece? = null
        private set
    var part: DayPart? = null
        private set

    var relativeDay: RelativeDayPiece? = null
        private set
    var weekday: WeekdayPiece? = null
        private set
    var week: WeekPiece? = null
        private set
    var weekend: WeekendPiece? = null
        private set
    var month: MonthPiece? = null
        private set
    var date: DatePiece? = null
        private set
    var dayOffset: OffsetPiece? = null
        private set
    var timeOffset: OffsetPiece? = null
        private set

    /**
     * Holds only factors other than 1, in add order, with repeats kept.
     */
    val factors = ArrayList<Float>()

    private val isEmpty get() = from < 0

    val hasDay get() =
        relativeDay != null || weekday != null || week != null ||
            weekend != null || month != null || date != null || dayOffset != null

    /**
     * Week, weekend and month never count as exact; a date counts only when its firstDay is null.
     */
    val hasExactDay get() =
        relativeDay != null || weekday != null || (date != null && date!!.firstDay == null) ||
            dayOffset != null

    fun accepts(p: Piece): Boolean {
        // Once a time offset is held, the expression is closed to every piece.
        if (timeOffset != null) return false
        // A bare clock can still take a day part but nothing else.
        if (clock != null && clock!!.bare && p !is DayPartPiece) return false
        return when (p) {
            is OffsetPiece -> when {
                // A minute offset may only open an expression; on a non-empty one it is refused.
                p.minutes != null -> isEmpty
                dayOffset != null || date != null || week != null ||
                    weekend != null || month != null -> false
                else -> p.amount > 0 || relativeDay == null
            }
            is RelativeDayPiece ->
                relativeDay == null && date == null && dayOffset == null &&
                    week == null && weekend == null && month == null &&
                    (p.part == null || part == null)
            is WeekdayPiece ->
                weekday == null && weekend == null && month == null &&
                    (week == null || (p.modifier == WeekdayModifier.NONE && p.weeks == null)) &&
                    (p.part == null || part == null)
            is WeekPiece ->
                week == null && relativeDay == null && date == null &&
                    dayOffset == null && weekend == null && month == null &&
                    (weekday == null || (weekday!!.modifier == WeekdayModifier.NONE && weekday!!.weeks == null))
            is WeekendPiece -> !hasDay
            is MonthPiece -> !hasDay
            is DatePiece ->
                date == null && dayOffset == null && week == null &&
                    weekend == null && month == null
            is ClockPiece -> clock == null
            is DayPartPiece -> part == null
        }
    }

    fun add(p: Piece) {
        // from is set only by the first piece, but each add overwrites to, so the span ends at the
        // last added piece.
        if (isEmpty) from = p.from
        to = p.to
        if (p.factor != 1f) factors += p.factor
        when (p) {
            is RelativeDayPiece -> {
                relativeDay = p
                // A part carried by the piece replaces any stored part; accepts refuses this case
                // when a part is already set.
                dayEnd = p.to
                p.part?.let { part = it }
            }
            is WeekdayPiece -> {
                weekday = p
                dayEnd = p.to
                p.part?.let { part = it }
            }
            is WeekPiece -> {
                week = p
                dayEnd = p.to
            }
            is WeekendPiece -> {
                weekend = p
                dayEnd = p.to
            }
            is MonthPiece -> {
                month = p
                dayEnd = p.to
            }
            is DatePiece -> {
                date = p
                dayEnd = p.to
            }
            is OffsetPiece -> {
                // A piece with minutes becomes the time offset and leaves dayEnd alone; otherwise
                // it is a day offset and moves dayEnd.
                if (p.minutes != null) {
                    timeOffset = p
                } else {
                    dayOffset = p
                    dayEnd = p.to
                }
            }
            is ClockPiece -> {
                clock = p
                clockEnd = p.to
            }
            is DayPartPiece -> part = p.part
        }
    }
}
