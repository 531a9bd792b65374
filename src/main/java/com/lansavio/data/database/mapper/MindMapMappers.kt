/*
 * Translates mind-map rows between database and domain form: nodes go both ways, and count, link
 * and session-topic query rows are read into domain items. A node's kind is kept as a plain string
 * written by stored() and read back by mindNodeKindOf(), so those two must stay in step. Link
 * point and segment-id lists are stored as JSON strings and decoded with parseStringList.
 */
package com.lansavio.data.database.mapper

import com.lansavio.data.database.dao.MindLinkRow
import com.lansavio.data.database.dao.MindNodeCountRow
import com.lansavio.data.database.dao.MindSessionTopicRow
import com.lansavio.data.database.entity.MindNodeEntity
import com.lansavio.domain.model.MindLink
import com.lansavio.domain.model.MindNode
import com.lansavio.domain.model.MindNodeItem
import com.lansavio.domain.model.MindNodeKind
import com.lansavio.domain.model.MindSessionTopic

fun MindNodeEntity.toDomain(): MindNode = MindNode(
    id = id,
    kind = mindNodeKindOf(kind),
    label = label,
    matchKey = matchKey,
    parentId = parentId,
    summary = summary,
    summaryUpdatedAt = summaryUpdatedAt,
    summaryStale = summaryStale,
    pinned = pinned,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

fun MindNode.toEntity(): MindNodeEntity = MindNodeEntity(
    id = id,
    kind = kind.stored(),
    label = label,
    matchKey = matchKey,
    parentId = parentId,
    summary = summary,
    summaryUpdatedAt = summaryUpdatedAt,
    summaryStale = summaryStale,
    pinned = pinned,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

fun MindNodeCountRow.toDomain(): MindNodeItem = MindNodeItem(
    node = node.toDomain(),
    recordingCount = recordingCount,
    lastRecordedAt = lastRecordedAt,
)

/**
 * These strings are the ones mindNodeKindOf matches; a new kind needs a branch in both, or it will
 * read back as TOPIC.
 */
fun MindNodeKind.stored(): String = when (this) {
    MindNodeKind.THEME -> "THEME"
    MindNodeKind.TOPIC -> "TOPIC"
}

/**
 * An unknown stored kind degrades to TOPIC instead of failing the read.
 */
fun mindNodeKindOf(kind: String): MindNodeKind = when (kind) {
    "THEME" -> MindNodeKind.THEME
    else -> MindNodeKind.TOPIC
}

/**
 * Malformed point or segment-id JSON yields empty lists here rather than an error.
 */
fun MindLinkRow.toDomain(): MindLink = MindLink(
    topicId = link.nodeId,
    sessionId = link.sessionId,
    points = parseStringList(link.points),
    segmentIds = parseStringList(link.segmentIds),
    createdAt = link.createdAt,
    recordedAt = recordedAt,
)

/**
 * The row's link entity and recordedAt are rewrapped as a MindLinkRow so the same link conversion
 * is reused.
 */
fun MindSessionTopicRow.toDomain(): MindSessionTopic = MindSessionTopic(
    topic = topic.toDomain(),
    theme = theme.toDomain(),
    link = MindLinkRow(link, recordedAt).toDomain(),
)
