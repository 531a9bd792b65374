package com.lansavio.presentation.mindmap

/**
 * The retained overview points of one topic and the segments behind them. Ties to
 * the topic by id, with the label kept beside it.
 */
data class TopicPoints(
    val topicId: String,
    val label: String?,
    val points: List<String>,
    val segmentIds: List<String>,
)
