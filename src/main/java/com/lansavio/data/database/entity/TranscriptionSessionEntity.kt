package com.lansavio.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recording session. */
@Entity(tableName = "transcription_sessions")
data class TranscriptionSessionEntity(
    @PrimaryKey val id: String,
    val name: String?,
    val createdAt: Long,
    val lastModifiedAt: Long,
    val mode: String,
    val inputLanguage: String,
    val outputLanguage: String?,
    val durationMs: Long,
    val insightStrategy: String,
    val topic: String?,
    val zoneId: String?,
    val categoryId: String?,
    val latitude: Double?,
    val longitude: Double?,
    val locationAccuracyMeters: Float?,
    val placeName: String?,
    val transcriptModel: String?,
    val language: String?,
    val nameByOwner: Boolean,
    val redoDue: Boolean = false,
    val parentSessionId: String? = null,
    val parentBackfillFailures: Int? = null,
    val modelIdOverride: Boolean = false,
)
