/*
 * Kicks the finisher only when aWaitIsOver reports true; otherwise does nothing.
 */
package com.lansavio.presentation.main

private suspend fun RecordingFinisher.kickIfIdle() {
    if (aWaitIsOver()) kick()
}
