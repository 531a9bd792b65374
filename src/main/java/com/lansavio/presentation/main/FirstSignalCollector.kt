package com.lansavio.presentation.main

import com.lansavio.domain.firstrun.FirstRunSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each first-run snapshot into whether an AI model is still on its way.
 */
class FirstSignalCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit((value as FirstRunSnapshot).aiModelPending)
}
