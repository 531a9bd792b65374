/*
 * Base of all pieces: a token span from..to and a factor that Expression collects when it is not
 * 1.
 */
package com.lansavio.domain.time

internal sealed class Piece(
    val from: Int,
    val to: Int,
    val factor: Float,
)
