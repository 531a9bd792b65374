package com.lansavio.presentation.mindmap

import kotlin.jvm.internal.Ref

/**
 * Step of mapping one recording: checks whether the map can be read.
 */
internal class MindMapViewModelRecordingRead(
    private val unread: Ref.BooleanRef,
    private val model: MindMapViewModel,
    private val sessionId: String,
) {
    suspend operator fun invoke(giveWay: MapYield) {
        // Stores true when the map cannot be read; giveWay is unused here.
        unread.element = !model.readsMap(sessionId)
    }
}
