package com.lansavio.reader

import java.io.File

/** Paths of the encoder and decoder graphs. */
data class ReaderGraphs(
    val encoder: File,
    val decoder: File,
    val decoderWithPast: File,
)
