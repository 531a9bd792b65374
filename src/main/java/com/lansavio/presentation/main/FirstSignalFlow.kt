/*
 * Turns any upstream flow into a Boolean flow by collecting it through a FirstSignalCollector.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstSignalFlow(private val upstream: Flow<*>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FirstSignalCollector(collector))
    }
}
