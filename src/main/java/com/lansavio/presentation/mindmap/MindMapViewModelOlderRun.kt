/*
 * Adapts MapYield.olderRun into a plain function returning its Boolean answer.
 */
package com.lansavio.presentation.mindmap

/**
 * Reference to [MapYield.olderRun].
 */
internal class MindMapViewModelOlderRun(
    private val receiver: MapYield,
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.olderRun()
}
