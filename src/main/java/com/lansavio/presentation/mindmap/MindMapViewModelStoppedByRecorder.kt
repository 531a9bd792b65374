/*
 * Adapts MapYield.stoppedByRecorder into a plain no-argument function for callers expecting a
 * lambda.
 */
package com.lansavio.presentation.mindmap

/**
 * Reference to [MapYield.stoppedByRecorder].
 */
internal class MindMapViewModelStoppedByRecorder(
    private val receiver: MapYield,
) : () -> Unit {
    override fun invoke() = receiver.stoppedByRecorder()
}
