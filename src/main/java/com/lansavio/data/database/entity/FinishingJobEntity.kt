package com.lansavio.data.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One pending finishing job's per-stage state. */
@Entity(tableName = "finishing_jobs")
data class FinishingJobEntity(
    @PrimaryKey @ColumnInfo(name = "session_id") val sessionId: String,
    val state: String,
    @ColumnInfo(name = "next_step") val nextStep: String?,
    val attempts: Int,
    val owner: String,
    @ColumnInfo(name = "recognizer_failed") val recognizerFailed: Boolean,
    val recovered: Boolean,
    @ColumnInfo(name = "waits_for_recording") val waitsForRecording: Boolean,
    @ColumnInfo(name = "queued_at") val queuedAt: Long?,
    /** Record creation time. */
    @ColumnInfo(name = "created_at") val createdAt: Long,
    val redo: Boolean = false,
)
