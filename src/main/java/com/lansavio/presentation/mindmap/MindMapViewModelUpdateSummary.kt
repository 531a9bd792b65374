/*
 * Builds a step that refreshes one theme's summary and reports the result.
 */
package com.lansavio.presentation.mindmap

internal fun MindMapViewModel.updateSummaryFor(id: String): suspend () -> Unit = {
    val result = refreshThemeSummaries(listOf(id), 1)
    report(MindMapOutcomes.summary(result))
}
