package com.lansavio.domain.time

/** a calendar date */
internal class DatePiece(
    from: Int,
    to: Int,
    val day: Int,
    val month: Int?,
    val year: Int?,
    val twoDigitYear: Boolean,
    val firstDay: Int? = null,
) : Piece(from, to, 1.0f)
