package com.lansavio.domain.reading

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Maps SentencePiece pieces to model ids on the source side and model
 * ids back to pieces on the target side.
 *
 * @param source the source vocabulary, piece to id
 * @param target the target vocabulary, piece to id
 */
class PieceIds(source: Map<String, Int>, target: Map<String, Int>) {

    private val sourceIds = source
    /**
     * Construction fails here if the source vocabulary lacks <unk>, </s> or either language tag.
     */
    private val unknownId = idOf(sourceIds, UNKNOWN)
    private val endId = idOf(sourceIds, END)

    /** Source-side ids of mal_Mlym and eng_Latn, in that order. */
    private val tagIds = intArrayOf(idOf(sourceIds, "mal_Mlym"), idOf(sourceIds, "eng_Latn"))

    /** Target ids of the special pieces, dropped when decoding. */
    private val specialIds = SPECIAL.mapNotNullTo(mutableSetOf()) { target[it] }

    /** Indexed by id: the target side is small and dense. */
    private val targetPieces: Array<String?>

    init {
        // An empty target vocabulary gives -1, so the lookup array is empty.
        val largest = target.values.maxOrNull() ?: -1
        // Ids become array indices: a negative one would throw, and the cap bounds the allocation;
        // a largest id of 31999 gives 32000 slots.
        require(largest < MAX_VOCABULARY && target.values.all { it >= 0 }) { "target ids out of range" }
        targetPieces = arrayOfNulls(largest + 1)
        // If two pieces share an id, the one met later in iteration wins.
        target.forEach { (piece, id) -> targetPieces[id] = piece }
    }

    /**
     * Prepends the two language tags and appends </s>; pieces missing
     * from the source vocabulary map to <unk>. At most
     * [MAX_SOURCE_PIECES] pieces fit.
     */
    fun sourceIds(pieces: List<String>): IntArray {
        require(pieces.size <= MAX_SOURCE_PIECES) { "${pieces.size} pieces, at most $MAX_SOURCE_PIECES fit" }
        // Two tags plus </s>, so 253 pieces give 256 ids.
        val ids = IntArray(pieces.size + 3)
        ids[0] = tagIds[0]
        ids[1] = tagIds[1]
        pieces.forEachIndexed { i, piece -> ids[i + 2] = sourceIds[piece] ?: unknownId }
        ids[ids.lastIndex] = endId
        return ids
    }

    /** Target ids back to pieces; special ids and ids without a piece are dropped. */
    fun targetPieces(ids: IntArray): List<String> = buildList {
        // getOrNull drops negative and out-of-range ids; null slots are ids no piece used.
        ids.forEach { id -> if (id !in specialIds) targetPieces.getOrNull(id)?.let(::add) }
    }

    companion object {
        /** SentencePiece's word-start marker. */
        const val WORD_START = '▁'

        /** Most pieces one source sequence takes, tags and </s> excluded. */
        const val MAX_SOURCE_PIECES = 253

        private const val UNKNOWN = "<unk>"
        private const val END = "</s>"

        /** The specials every SentencePiece vocabulary leads with, by id. */
        private val SPECIAL = listOf("<s>", "<pad>", "</s>", UNKNOWN)

        /** Target ids at or above this mean a broken asset, not data to index. */
        private const val MAX_VOCABULARY = 1 shl 20

        private val dictionary = MapSerializer(String.serializer(), Int.serializer())

        fun parse(json: String): Map<String, Int> = Json.decodeFromString(dictionary, json)

        fun of(sourceJson: String, targetJson: String) = PieceIds(parse(sourceJson), parse(targetJson))

        private const val PLACEHOLDER_OPEN = "▁<▁ID"

        private const val PLACEHOLDER_CLOSE = "▁>"

        /**
         * Split so every part fits [max], cutting at word starts (▁)
         * whenever one lies inside the budget from the part's start:
         * words are never divided. A word with no cut inside its first
         * [max] pieces falls back to the budget boundary; a part never
         * splits a ▁<▁ID n▁> placeholder token, whose inner ▁ is not a
         * word start. Parts are views into [pieces]; a caller that
         * mutates them breaks contiguity.
         */
        fun splitAtWords(pieces: List<String>, max: Int = MAX_SOURCE_PIECES): List<List<String>> {
            require(max > 0) { "max must be positive" }
            // Short input comes back as the list itself, not a sublist.
            if (pieces.size <= max) return listOf(pieces)
            val inPlaceholder = insidePlaceholders(pieces)
            val parts = mutableListOf<List<String>>()
            var start = 0
            while (start < pieces.size) {
                var end = minOf(start + max, pieces.size)
                if (end < pieces.size) {
                    // the part ends at the next word start, so the cut
                    // lies on a word start and words stay whole
                    var cut = end
                    // pieces[cut] would open the next part; cut stays above start so every part is
                    // non-empty and the loop advances. With max 3, ▁a b ▁c d e splits into ▁a b
                    // and ▁c d e.
                    while (cut > start && (!pieces[cut].startsWith(WORD_START) || inPlaceholder[cut])) cut--
                    if (cut > start) end = cut
                }
                parts += pieces.subList(start, end)
                start = end
            }
            return parts
        }

        /** Which pieces sit inside a ▁<▁ID n▁> placeholder, after its opening piece. */
        private fun insidePlaceholders(pieces: List<String>): BooleanArray {
            val inside = BooleanArray(pieces.size)
            val text = pieces.joinToString("")
            var piece = 0
            var pieceStart = 0
            var from = 0
            while (true) {
                val open = text.indexOf(PLACEHOLDER_OPEN, from)
                if (open < 0) break
                var end = open + PLACEHOLDER_OPEN.length
                val digits = end
                while (end < text.length && text[end] in '0'..'9') end++
                if (end == digits || !text.startsWith(PLACEHOLDER_CLOSE, end)) {
                    // Not a well-formed placeholder: resume one character later so an overlapping
                    // opener is still found.
                    from = open + 1
                    continue
                }
                end += PLACEHOLDER_CLOSE.length
                // piece and pieceStart only move forward across matches; a piece counts as inside
                // when its offset in the joined text lies after the opener's offset.
                while (piece < pieces.size && pieceStart < end) {
                    if (pieceStart > open) inside[piece] = true
                    pieceStart += pieces[piece].length
                    piece++
                }
                from = end
            }
            return inside
        }

        private fun idOf(vocabulary: Map<String, Int>, piece: String) =
            vocabulary[piece] ?: throw IllegalArgumentException("the source vocabulary has no $piece")
    }
}
