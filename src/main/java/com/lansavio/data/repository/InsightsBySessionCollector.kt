package com.lansavio.data.repository

import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.mapper.toDomain
import com.lansavio.domain.model.LlmInsight
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts each emitted insight entity list to domain insights, keeping list order and size.
 */
internal class InsightsBySessionCollector(
    private val collector: FlowCollector<List<LlmInsight>>,
) : FlowCollector<List<LlmInsightEntity>> {
    override suspend fun emit(value: List<LlmInsightEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
