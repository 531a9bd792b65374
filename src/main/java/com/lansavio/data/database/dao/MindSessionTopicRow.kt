package com.lansavio.data.database.dao

import androidx.room.Embedded
import com.lansavio.data.database.entity.MindLinkEntity
import com.lansavio.data.database.entity.MindNodeEntity

/**
 * One theme↔topic link with its topic and theme nodes and when it was recorded.
 */
data class MindSessionTopicRow(
    @Embedded(prefix = "t_") val topic: MindNodeEntity,
    @Embedded(prefix = "a_") val theme: MindNodeEntity,
    @Embedded(prefix = "l_") val link: MindLinkEntity,
    val recordedAt: Long
)
