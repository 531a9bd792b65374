package com.lansavio.presentation.firstrun

import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches the AI notes switch: each change is recorded, the reader is planned
 * if due, and the coordinator reconciles.
 */
internal class AiNotesCollector(
    private val coordinator: FirstRunCoordinatorImpl,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Stored first, so planReaderIfDue and reconcile both see the new switch value.
        coordinator.aiNotesOn = value
        coordinator.planReaderIfDue()
        coordinator.reconcile()
    }
}
