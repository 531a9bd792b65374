/*
 * Logs the given failure as a warning and does not rethrow it.
 */
package com.lansavio.presentation.main

private fun RecordingFinisher.`swallow kick wrap failure`(e: Throwable) {
    log.warn("Finishing stopped looking for the AI model and the reader; the next hand-off looks again", e)
}
