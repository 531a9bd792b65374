/*
 * Turns a Boolean flow into a Unit flow by collecting it through SecondSignalCollector.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SecondSignalFlow(private val upstream: Flow<Boolean>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(SecondSignalCollector(collector))
    }
}
