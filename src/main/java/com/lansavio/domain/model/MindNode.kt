package com.lansavio.domain.model

/**
 * A node of the Mind map: a theme or a topic, see [MindNodeKind].
 */
data class MindNode(
    val id: String,
    val kind: MindNodeKind,
    val label: String,
    /** Key the node is matched by. */
    val matchKey: String,
    val parentId: String? = null,
    val summary: String? = null,
    val summaryUpdatedAt: Long? = null,
    val summaryStale: Boolean = false,
    val pinned: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
)
