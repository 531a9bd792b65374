package com.lansavio.domain.usecase.todo

import kotlinx.coroutines.flow.FlowCollector

/** Appends each streamed chunk to the answer. */
internal class AskCollector(private val answer: StringBuilder) : FlowCollector<String> {

    /**
     * Chunks are appended in arrival order with nothing between them.
     */
    override suspend fun emit(value: String) {
        answer.append(value)
    }
}
