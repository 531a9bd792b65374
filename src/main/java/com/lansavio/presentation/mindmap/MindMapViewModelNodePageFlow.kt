/*
 * Picks a page flow by the node's kind and forwards all its values to the given collector. A
 * theme, a topic or a missing node each get their own source.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeKind
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Flow of a node page, by the node's kind.
 */
internal class MindMapViewModelNodePageFlow(
    private val model: MindMapViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<MindMapViewModel.Loaded>, node: MindNode?) {
        val flow = when {
            // A null node yields one Loaded value: the Missing page, null and two empty maps.
            node == null -> flowOf(
                MindMapViewModel.Loaded(
                    MapPage.Missing,
                    null,
                    emptyMap(),
                    emptyMap(),
                ),
            )
            node.kind == MindNodeKind.THEME -> model.themePage(node)
            else -> model.topicPage(node)
        }
        collector.emitAll(flow)
    }
}
