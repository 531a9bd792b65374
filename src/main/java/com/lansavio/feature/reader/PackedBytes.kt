package com.lansavio.feature.reader

import com.lansavio.domain.model.ReaderModelId

/**
 * The bytes packed while the graphs are being loaded, per prepacking strategy.
 */
data class PackedBytes(
    val encoder: Long,
    val decoder: Long,
    val decoderWithPast: Long,
    val always: Long = 0,
) {
    /** What this arm packs. */
    fun of(arm: ReaderArm): Long = always + when (arm.prepacking) {
        // OFF still adds always, so an FP16 model reports packed bytes even with prepacking off.
        Prepacking.OFF -> 0L
        // Int8 example: 56,623,104 + 82,595,840 = 139,218,944 bytes.
        Prepacking.SESSION -> encoder + decoderWithPast
        Prepacking.ALL -> encoder + decoder + decoderWithPast
    }

    companion object {
        /** Packed bytes of the int8 graphs. */
        private val WEIGHTS = PackedBytes(
            encoder = 56_623_104,
            decoder = 92_033_024,
            decoderWithPast = 82_595_840,
        )

        /** The packed bytes of a model's graphs. */
        fun of(model: ReaderModelId): PackedBytes = when (model) {
            ReaderModelId.INT8 -> WEIGHTS
            ReaderModelId.FP16 -> {
                // Packed whatever the strategy: four times the int8 sizes of all three graphs.
                val w = WEIGHTS
                // 4 × 231,251,968 = 925,007,872 bytes, counted under every arm because only always
                // is set.
                PackedBytes(0, 0, 0, 4 * (w.encoder + w.decoder + w.decoderWithPast))
            }
        }

        private const val FFN = 2048L
        private const val FEED_FORWARD = FFN * 1024
        private const val D_MODEL = 512L
        private const val TARGET_VOCABULARY = 32296L
        private const val LAYERS = 18L
        private const val ATTENTION = D_MODEL * D_MODEL * 4
        private const val OUTPUT = TARGET_VOCABULARY * D_MODEL
    }
}
