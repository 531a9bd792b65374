/*
 * Feeds each NetworkFacts value from a collected flow into the coordinator's onNetwork, one by one
 * in emission order.
 */
package com.lansavio.presentation.firstrun

import com.lansavio.domain.firstrun.NetworkFacts

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkCollector(
    private val coordinator: FirstRunCoordinatorImpl,
) : FlowCollector<NetworkFacts> {
    override suspend fun emit(value: NetworkFacts) {
        coordinator.onNetwork(value)
    }
}
