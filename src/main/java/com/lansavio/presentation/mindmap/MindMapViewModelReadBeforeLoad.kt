package com.lansavio.presentation.mindmap

/**
 * Runs the given action before the model is loaded.
 */
internal class MindMapViewModelReadBeforeLoad(
    private val beforeLoad: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        // Suspends until the action completes; its exceptions reach the caller.
        beforeLoad()
    }
}
