/*
 * Calls readPhone on the view model once for every Unit the collected flow emits.
 */
package com.lansavio.presentation.sessions

import kotlinx.coroutines.flow.FlowCollector

private class ReadPhoneCollector(private val model: SessionsViewModel) :
    FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        model.readPhone()
    }
}
