package com.lansavio.domain.usecase.finish

/**
 * A running reading, stopped through [stop].
 */
class ReadingRun(
    val stop: () -> Unit,
)
