package com.lansavio.reader

/** The decoder geometry of the loaded model. */
data class ReaderDims(
    val layers: Int,
    val heads: Int,
    val headDim: Int,
)
