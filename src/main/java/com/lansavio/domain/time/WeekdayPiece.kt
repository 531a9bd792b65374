package com.lansavio.domain.time

import java.time.DayOfWeek

/** День недели — отдельная единица, не слово. */
internal class WeekdayPiece(
    from: Int,
    to: Int,
    val day: DayOfWeek,
    val modifier: WeekdayModifier,
    val part: DayPart?,
    val weeks: Int?,
    factor: Float,
) : Piece(from, to, factor)
