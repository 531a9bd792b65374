package com.lansavio.data.database.dao

import androidx.room.Embedded
import com.lansavio.data.database.entity.MindLinkEntity

/**
 * A mind link joined to when its recording was made.
 */
data class MindLinkRow(
    @Embedded val link: MindLinkEntity,
    val recordedAt: Long
)
