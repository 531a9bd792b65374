package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.LlmInsight

/**
 * Hands each summary part to [onPart].
 */
private fun wholePassSummary(
    onPart: (LlmInsight) -> Unit,
): suspend (com.lansavio.domain.model.LlmInsight) -> Unit =
    { chunk -> onPart(chunk) }
