/*
 * Forwards each string downstream unchanged after counting it in a counter shared with the caller.
 */
package com.lansavio.data.repository

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class TokenCountingCollector(
    private val tokenCount: Ref.IntRef,
    private val downstream: FlowCollector<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Counted first, so a value is counted even if the downstream emit throws.
        tokenCount.element++
        downstream.emit(value)
    }
}
