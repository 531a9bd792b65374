package com.lansavio.reader

/** Runtime options for the native reader. */
data class ReaderOptions(
    val threads: Int = 4,
    val prepackEncoder: Boolean = true,
    val prepackDecoder: Boolean = false,
    val prepackDecoderWithPast: Boolean = true,
    val cpuArena: Boolean = true,
    val shrinkArenaAfterSegment: Boolean = true,
    val maxSourcePositions: Int = 256,
    val maxTargetPositions: Int = 256,
    val sourceVocabulary: Int = 122706,
    val decoderStartId: Int = 2,
    val endId: Int = 2,
    val padId: Int = 1,
) {
    /** Flattened in declaration order, booleans as 1/0. */
    internal fun toIntArray(): IntArray =
        intArrayOf(
            threads,
            if (prepackEncoder) 1 else 0,
            if (prepackDecoder) 1 else 0,
            if (prepackDecoderWithPast) 1 else 0,
            if (cpuArena) 1 else 0,
            if (shrinkArenaAfterSegment) 1 else 0,
            maxSourcePositions,
            maxTargetPositions,
            sourceVocabulary,
            decoderStartId,
            endId,
            padId,
        )
}
