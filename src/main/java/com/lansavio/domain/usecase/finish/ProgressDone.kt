package com.lansavio.domain.usecase.finish

/**
 * Does nothing.
 */
private val progressDone: suspend () -> kotlin.Unit = { }
