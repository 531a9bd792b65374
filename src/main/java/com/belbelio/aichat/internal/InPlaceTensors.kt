package com.belbelio.aichat.internal

internal object InPlaceTensors {

    /**
     * The byte ranges of the tensors that are read in place: every tensor with a size,
     * except the per-layer token embeddings, the token embeddings when the file has its
     * own output weights, and, when [layersCopied] is set, the layer weights matched by
     * [copiedLayers].
     */
    fun ranges(tensors: List<GgufTensors.Tensor>, layersCopied: Boolean): List<LongRange> {
        val ownOutput = tensors.any { it.name == OUTPUT }
        // Ranges keep the list order and exclude their end: offset 1024 with size 4096 gives
        // 1024..5119.
        return tensors.filter { tensor ->
            when {
                // Size-zero tensors, such as the first of two sharing an offset, get no range.
                tensor.size <= 0 -> false
                tensor.name == PER_LAYER_EMBEDDINGS -> false
                tensor.name == TOKEN_EMBEDDINGS -> !ownOutput
                // Layer weights that are copied elsewhere are not read in place.
                layersCopied && copiedLayers.containsMatchIn(tensor.name) -> false
                else -> true
            }
        }.map { it.offset until it.offset + it.size }
    }

    private const val TOKEN_EMBEDDINGS = "token_embd.weight"
    private const val PER_LAYER_EMBEDDINGS = "per_layer_token_embd.weight"
    private const val OUTPUT = "output.weight"

    // The layer weights left out when the layers are copied.
    private val copiedLayers = Regex("blk\\.[0-9]+\\.(attn_q|attn_k|attn_v|attn_output|ffn_gate|ffn_up|ffn_down|inp_gate|proj)\\.weight")
}
