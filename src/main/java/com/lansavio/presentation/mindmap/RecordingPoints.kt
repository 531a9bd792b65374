package com.lansavio.presentation.mindmap

/**
 * The retained overview points of one recording, per topic.
 */
data class RecordingPoints(
    val sessionId: String,
    val recordedAt: Long,
    val topics: List<TopicPoints>,
)
