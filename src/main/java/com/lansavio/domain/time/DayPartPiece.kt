/*
 * A span from..to naming a part of the day, always at full confidence 1.0.
 */
package com.lansavio.domain.time

internal class DayPartPiece(
    from: Int,
    to: Int,
    val part: DayPart,
) : Piece(from, to, 1.0f)
