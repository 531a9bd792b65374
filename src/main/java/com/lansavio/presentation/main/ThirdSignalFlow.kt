/*
 * Turns a Boolean flow into a Unit flow by collecting it through ThirdSignalCollector.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThirdSignalFlow(private val upstream: Flow<Boolean>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(ThirdSignalCollector(collector))
    }
}
