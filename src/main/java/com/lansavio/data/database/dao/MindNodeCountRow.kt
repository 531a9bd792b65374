package com.lansavio.data.database.dao

import androidx.room.Embedded
import com.lansavio.data.database.entity.MindNodeEntity

/**
 * A mind node plus how many recordings stand behind it and when the most recent one was made.
 */
data class MindNodeCountRow(
    @Embedded val node: MindNodeEntity,
    val recordingCount: Int,
    val lastRecordedAt: Long
)
