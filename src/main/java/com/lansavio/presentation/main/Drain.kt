/*
 * Draining the finisher only releases its engine; nothing else happens here.
 */
package com.lansavio.presentation.main

internal suspend fun RecordingFinisher.drain() {
    releaseEngine()
}
