/*
 * A private extension that sends one recognition result into a producer's channel, suspending
 * until it is accepted.
 */
package com.lansavio.feature.stt.datasource

import com.lansavio.data.datasource.RecognitionResult
import kotlinx.coroutines.channels.ProducerScope

private suspend fun ProducerScope<RecognitionResult>.sendResult(result: RecognitionResult) = send(result)
