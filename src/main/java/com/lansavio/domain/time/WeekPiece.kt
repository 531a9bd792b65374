/*
 * Week-count span between from and to, always passing factor 1.0 to Piece.
 */
package com.lansavio.domain.time

internal class WeekPiece(from: Int, to: Int, val weeks: Int, val position: Position) : Piece(from, to, 1.0f)
