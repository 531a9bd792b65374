package com.lansavio.presentation.mindmap

/**
 * Step of mapping older recordings: collects the ids that are still unread.
 */
internal class MindMapViewModelOlderMap(
    private val unread: MutableSet<String>,
    private val model: MindMapViewModel,
) {
    suspend operator fun invoke(giveWay: MapYield) {
        // Adds to the set, so ids from earlier calls are kept.
        unread.addAll(model.unreadOf(giveWay))
    }
}
