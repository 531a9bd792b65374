/*
 * Piece giving a day as a count of days, with an optional day part that Expression adopts.
 */
package com.lansavio.domain.time

internal class RelativeDayPiece(
    from: Int,
    to: Int,
    val days: Int,
    val part: DayPart? = null,
    val isTomorrow: Boolean = false,
    factor: Float = 1f,
) : Piece(from, to, factor)
