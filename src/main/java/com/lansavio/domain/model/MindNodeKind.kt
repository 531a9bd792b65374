package com.lansavio.domain.model

/**
 * The two kinds of Mind map nodes: a THEME, or a TOPIC.
 */
enum class MindNodeKind { THEME, TOPIC }
