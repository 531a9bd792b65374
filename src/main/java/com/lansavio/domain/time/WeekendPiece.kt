package com.lansavio.domain.time

/** Выходные: «в выходные» / «в эти выходные». */
internal class WeekendPiece(from: Int, to: Int, val which: Int) : Piece(from, to, 1.0f)
