package com.lansavio.feature.reader

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** The sizes and token ids read from the model's `config.json`. */
data class ReaderLimits(
    /** The encoder's vocabulary size. */
    val sourceVocabulary: Int,

    /** Positions the encoder accepts. */
    val maxSourcePositions: Int,

    /** Positions the decoder accepts. */
    val maxTargetPositions: Int,

    /** The token the decoder starts from. */
    val decoderStartId: Int,

    /** The end-of-sequence token. */
    val endId: Int,

    /** The padding token. */
    val padId: Int,
) {
    /** Source tokens one request may carry: three positions are kept free, and never more than 253. */
    val maxSourcePieces: Int
        get() = minOf(253, maxSourcePositions - 3)

    companion object {
        /** Parses the model's `config.json` and checks that its sizes are usable. */
        fun parse(json: String): ReaderLimits {
            // A top-level array or scalar is refused here, so every lookup below runs on an
            // object.
            val tree = Json.parseToJsonElement(json) as? JsonObject
                ?: throw IllegalArgumentException("config.json is not a JSON object")
            // A missing key, null, fraction or value outside Int range throws, naming the key.
            fun int(key: String): Int =
                (tree[key] as? JsonPrimitive)?.intOrNull
                    ?: throw IllegalArgumentException("config.json has no number $key")
            val limits = ReaderLimits(
                sourceVocabulary = int("encoder_vocab_size"),
                maxSourcePositions = int("max_source_positions"),
                maxTargetPositions = int("max_target_positions"),
                decoderStartId = int("decoder_start_token_id"),
                endId = int("eos_token_id"),
                padId = int("pad_token_id"),
            )
            // Positions must exceed 3 so maxSourcePieces stays at least 1: 4 positions give 1
            // piece. Token ids are not range-checked.
            require(
                limits.sourceVocabulary > 0 &&
                    limits.maxSourcePositions > 3 &&
                    limits.maxTargetPositions > 1,
            ) { "config.json's sizes are out of range" }
            return limits
        }
    }
}
