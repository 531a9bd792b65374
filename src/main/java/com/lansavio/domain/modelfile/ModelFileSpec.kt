package com.lansavio.domain.modelfile

/**
 * What a model file is checked against.
 *
 * [bytes], when given, is the exact length the file must have; without it a file is accepted at
 * [minBytes] bytes or more. A spec whose [bytes] is below [minBytes] is refused.
 */
data class ModelFileSpec(
    val name: String,
    val format: ModelFileFormat,
    val bytes: Long? = null,
    val minBytes: Long = 1,
) {
    init {
        // A floor of 1 keeps an empty file, which check reports as Missing, from ever passing as
        // sized.
        require(minBytes >= 1) { "minBytes must be at least 1" }
        bytes?.let { require(it >= minBytes) { "bytes must not be below minBytes" } }
    }
}
