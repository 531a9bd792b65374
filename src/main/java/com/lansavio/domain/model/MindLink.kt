package com.lansavio.domain.model

/**
 * The link between a topic and a session: the points the session holds about that topic.
 */
data class MindLink(
    /** The topic this link belongs to. */
    val topicId: String,
    val sessionId: String,
    /** The session's points about this topic. */
    val points: List<String>,
    /** Ids of the source segments behind the link. */
    val segmentIds: List<String> = emptyList(),
    val createdAt: Long,
    val recordedAt: Long,
)
