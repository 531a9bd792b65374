/*
 * Relays each Unit emission of a downloads flow to the coordinator's onDownloads, nothing else.
 */
package com.lansavio.presentation.firstrun

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadsCollector(
    private val coordinator: FirstRunCoordinatorImpl,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        coordinator.onDownloads()
    }
}
