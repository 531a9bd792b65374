package com.lansavio.domain.modelfile

/**
 * Decides whether a model file's bytes match its [ModelFileSpec], as pure logic.
 *
 * The size is checked first: against the exact [ModelFileSpec.bytes] when it is given, otherwise
 * against the floor [ModelFileSpec.minBytes]. A file that passes the size check must then start
 * with the leading bytes its [ModelFileFormat] expects.
 *
 * [check] reads no file. The caller supplies the live size and the first [HEADER_BYTES] bytes.
 */
object ModelFileCheck {

    /** The number of leading bytes [check] expects to be handed. */
    const val HEADER_BYTES = 4

    /**
     * A missing or empty file is [ModelFileState.Missing]; a wrong size is
     * [ModelFileState.Damaged]; a file of the right size whose header could not be read is
     * [ModelFileState.Unreadable]; otherwise the header decides between
     * [ModelFileState.Intact] and [ModelFileState.Damaged].
     */
    fun check(spec: ModelFileSpec, size: Long?, header: ByteArray?): ModelFileState {
        // A zero-length file counts as Missing rather than Damaged, so an empty file reads as
        // absent.
        if (size == null || size <= 0) return ModelFileState.Missing
        // With bytes = 1000, only size 1000 passes. Without bytes, any size at or above minBytes
        // passes.
        val sized = spec.bytes?.let { size == it } ?: (size >= spec.minBytes)
        if (!sized) return ModelFileState.Damaged
        // Size is checked before the header, so a wrong-sized file is Damaged even when its header
        // is unreadable.
        if (header == null) return ModelFileState.Unreadable
        return if (startsLike(spec.format, header)) ModelFileState.Intact else ModelFileState.Damaged
    }

    /**
     * The state of a model made of several files: Missing beats Damaged, which beats Unreadable;
     * only when no file is any of these is the model [ModelFileState.Intact]. [states] empty is
     * [ModelFileState.Intact].
     */
    fun combine(states: Collection<ModelFileState>): ModelFileState = when {
        // Branch order sets precedence, so reordering these lines changes the combined result.
        states.any { it == ModelFileState.Missing }    -> ModelFileState.Missing
        states.any { it == ModelFileState.Damaged }    -> ModelFileState.Damaged
        states.any { it == ModelFileState.Unreadable } -> ModelFileState.Unreadable
        else                                           -> ModelFileState.Intact
    }

    private val GGUF_MAGIC = "GGUF".toByteArray(Charsets.US_ASCII)

    /**
     * First bytes accepted for an ONNX file. This is deliberately not a protobuf parser: the
     * first byte of the file is the tag `(field_number << 3) | wire_type` of a `ModelProto` field.
     */
    private val ONNX_FIRST_BYTES = setOf(
        0x08, // 1 IR version
        0x12, // 2 producer name
        0x1A, // 3 producer version
        0x22, // 4 domain
        0x28, // 5 model version
        0x32, // 6 doc string
        0x3A, // 7 graph
        0x42, // 8 opset import
        0x72, // 14 metadata props
        0xA2, // 20 training info
        0xCA, // 25 functions
    )

    private fun startsLike(format: ModelFileFormat, header: ByteArray): Boolean = when (format) {
        ModelFileFormat.Text, ModelFileFormat.Data -> true
        // A header shorter than four bytes fails here instead of indexing past its end.
        ModelFileFormat.Gguf -> header.size >= GGUF_MAGIC.size &&
            GGUF_MAGIC.indices.all { header[it] == GGUF_MAGIC[it] }
        // Masking turns signed bytes back into 0–255: byte -94 becomes 162 (0xA2), which is in the
        // set.
        ModelFileFormat.Onnx -> header.isNotEmpty() &&
            (header[0].toInt() and 0xFF) in ONNX_FIRST_BYTES
    }
}
