package com.lansavio.domain.usecase.finish

/**
 * Always answers true.
 */
private val progressAlwaysTrue: suspend () -> kotlin.Boolean = { true }
