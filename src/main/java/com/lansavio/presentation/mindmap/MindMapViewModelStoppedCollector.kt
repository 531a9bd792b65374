/*
 * Turns each stopped-work value into a notice, ignoring its kind; the notice depends only on the
 * model's key.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.presentation.main.StoppedWork
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the stopped-work flow.
 */
internal class MindMapViewModelStoppedCollector(
    private val model: MindMapViewModel,
) : FlowCollector<StoppedWork.Kind> {
    override suspend fun emit(value: StoppedWork.Kind) {
        // trySend never suspends emit.
        model._notices.trySend(if (model.key is MapKey.Node) MindMapNotice.UpdateStopped else MindMapNotice.MappingStopped)
    }
}
