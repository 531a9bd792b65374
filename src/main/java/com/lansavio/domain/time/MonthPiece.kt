/*
 * Month piece holding a month count and a Position; its factor is always 1.
 */
package com.lansavio.domain.time

internal class MonthPiece(
    from: Int,
    to: Int,
    val months: Int,
    val position: Position,
) : Piece(from, to, 1f)
