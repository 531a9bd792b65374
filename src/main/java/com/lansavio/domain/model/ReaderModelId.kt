package com.lansavio.domain.model

/**
 * The on-device translation model the user can pick in Settings: the [INT8] and
 * [FP16] variants.
 *
 * The settings value is the persisted `translation_model` key: [variant] is the
 * string value and [id] is accepted as well.
 */
enum class ReaderModelId(val id: String, val variant: String) {
    INT8("indictrans2-indic-en-dist-200m-int8", "int8"),
    FP16("indictrans2-indic-en-dist-200m-fp16", "fp16");

    companion object {
        /**
         * Resolve the persisted `translation_model` key to a model. The key is
         * matched against [variant] or [id] after trimming. Empty or missing maps
         * to the default; anything else that matches no model yields null.
         */
        fun ofVariant(name: String?): ReaderModelId? {
            val trimmed = (name ?: "").trim()
            // A blank or missing key falls back to INT8, so only a non-blank unknown key yields
            // null.
            if (trimmed.isEmpty()) return INT8
            // Matching is case-sensitive, so "INT8" matches neither a variant nor an id.
            return entries.firstOrNull { it.variant == trimmed || it.id == trimmed }
        }
    }
}
