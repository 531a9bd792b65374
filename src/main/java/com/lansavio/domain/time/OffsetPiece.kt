/*
 * Offset piece; non-null minutes makes it a time offset in Expression, otherwise a day offset.
 */
package com.lansavio.domain.time

internal class OffsetPiece(
    from: Int,
    to: Int,
    val minutes: Long?,
    val unit: OffsetUnit?,
    val amount: Long,
    val extraDays: Long,
    factor: Float,
) : Piece(from, to, factor)
