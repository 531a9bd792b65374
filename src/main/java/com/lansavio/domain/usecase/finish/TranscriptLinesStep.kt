/*
 * Declares one suspending step, join, taking a session id and returning an Int.
 */
package com.lansavio.domain.usecase.finish

interface TranscriptLinesStep {
    suspend fun join(sessionId: String): Int
}
