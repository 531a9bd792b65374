package com.lansavio.domain.model

/** A note the language model wrote for a session. [tasks] is a JSON array held as a string. */
data class LlmInsight(
    val id: String,
    val sessionId: String,
    val title: String? = null,
    val content: String,
    val tasks: String? = null,
    val timestamp: Long,
    val sourceSegmentIds: List<String> = emptyList(),
    val editedAt: Long? = null,
)
