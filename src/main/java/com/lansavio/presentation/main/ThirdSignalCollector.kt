/*
 * Ignores each Boolean's value and emits Unit downstream, signalling only that one arrived.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.FlowCollector

class ThirdSignalCollector(private val downstream: FlowCollector<Unit>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = downstream.emit(Unit)
}
