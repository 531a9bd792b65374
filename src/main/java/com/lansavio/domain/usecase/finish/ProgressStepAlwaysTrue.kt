package com.lansavio.domain.usecase.finish

/**
 * Answers true for every step.
 */
private val progressStepAlwaysTrue: suspend (com.lansavio.domain.usecase.finish.FinishStep) -> kotlin.Boolean = { true }
