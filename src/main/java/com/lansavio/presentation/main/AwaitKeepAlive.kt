/*
 * Suspends until keptAlive emits true, then returns that value.
 */
package com.lansavio.presentation.main

import kotlinx.coroutines.flow.first

internal suspend fun RecordingFinisher.awaitKeepAlive(): Boolean {
    return keptAlive.first { it }
}
