package com.lansavio.feature.reader

import com.lansavio.domain.reading.PieceIds

/**
 * A loaded model's name, its piece ids and its segmentation.
 */
interface LoadedTokenizer {
    val name: String
    /**
     * Converts piece lists like those from pieces() into source ids, and target ids back to
     * pieces.
     */
    val pieceIds: PieceIds

    /** Splits text into the model's pieces. */
    fun pieces(text: String): List<String>
}
