package com.lansavio.data.database.dao

import com.lansavio.data.database.entity.SegmentReadingEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity

/**
 * Реплики транскрипта вместе с их прочтениями.
 */
data class LinesAndReadings(
    val lines: List<TranscriptionSegmentEntity>,
    val readings: List<SegmentReadingEntity>
)
