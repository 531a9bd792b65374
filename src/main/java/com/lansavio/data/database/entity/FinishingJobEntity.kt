package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One pending finishing job's per-stage state. */
@Entity(tableName = "finishing_jobs")
data class FinishingJobEntity(
    @PrimaryKey val sessionId: String,
    val state: String,
    val nextStep: String?,
    val attempts: Int,
    val owner: String,
    val recognizerFailed: Boolean,
    val recovered: Boolean,
    val waitsForRecording: Boolean,
    val queuedAt: Long?,
    /** Record creation time. */
    val createdAt: Long,
    val redo: Boolean = false,
)
