package com.lansavio.presentation.mindmap

/**
 * Combines the AI flags and the own mapping job into an [AiState].
 */
internal class MindMapViewModelAiCombiner {
    /**
     * The gate counts only while this model has no mapping job of its own.
     */
    operator fun invoke(b: Boolean?, busy: Boolean, gate: Boolean, mine: MapJob?): AiState = AiState(
        b,
        busy,
        gate && mine == null,
    )
}
