/*
 * A private suspending extension that appends one recognition result to a mutable list.
 */
package com.lansavio.feature.stt.datasource

import com.lansavio.data.datasource.RecognitionResult

private suspend fun MutableList<RecognitionResult>.addResult(result: RecognitionResult) {
    add(result)
}
