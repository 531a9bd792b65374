package com.lansavio.domain.model

/** One topic of a session: the topic, its theme, and the link to the session. */
data class MindSessionTopic(
    val topic: MindNode,
    val theme: MindNode,
    val link: MindLink,
)
