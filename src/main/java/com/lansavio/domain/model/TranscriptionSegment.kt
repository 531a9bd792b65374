/*
 * Holds one piece of transcribed text tied to a session, with its timestamp and completion flag.
 */
package com.lansavio.domain.model

/**
 * A single transcription entry.
 */
data class TranscriptionSegment(
    val id: String,
    val sessionId: String,
    val text: String,
    val timestamp: Long,
    val isComplete: Boolean,
) {
    /**
     * JvmName is required because the property's getter already takes the JVM name isComplete;
     * Java callers see this function as completeNow().
     */
    @JvmName("completeNow") fun isComplete(): Boolean = isComplete
}
