package com.lansavio.domain.model

/** A node with its recording count and the time of its most recent recording. */
data class MindNodeItem(
    val node: MindNode,
    val recordingCount: Int,
    val lastRecordedAt: Long,
)
