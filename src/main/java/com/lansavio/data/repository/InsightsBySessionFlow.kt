/*
 * Presents a flow of insight entity lists as a flow of LlmInsight lists; each collect runs the
 * source through a new InsightsBySessionCollector, which does the mapping.
 */
package com.lansavio.data.repository

import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.domain.model.LlmInsight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InsightsBySessionFlow(
    private val unsafeTransform: Flow<List<LlmInsightEntity>>,
) : Flow<List<LlmInsight>> {
    override suspend fun collect(collector: FlowCollector<List<LlmInsight>>) =
        unsafeTransform.collect(InsightsBySessionCollector(collector))
}
