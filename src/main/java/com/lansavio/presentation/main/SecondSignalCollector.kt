/*
 * Discards each Boolean and emits Unit downstream, so only the arrival of a value counts.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.FlowCollector

class SecondSignalCollector(private val downstream: FlowCollector<Unit>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = downstream.emit(Unit)
}
