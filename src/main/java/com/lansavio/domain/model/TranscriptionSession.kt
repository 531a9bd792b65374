package com.lansavio.domain.model

/**
 * Only id, name and the two timestamps are required; the rest have defaults. An unset input
 * language is empty but an unset output language is null, so checks for absence differ.
 */
data class TranscriptionSession(
    val id: String,
    val name: String?,
    val createdAt: Long,
    val lastModifiedAt: Long,
    val mode: RecordingMode = RecordingMode.SIMPLE_LISTENING,
    /** Spoken input language; empty when none was set. */
    val inputLanguage: String = "",
    /** Desired output language, or null when none was set. */
    val outputLanguage: String? = null,
    /** Total duration of the recording in milliseconds. */
    val durationMs: Long = 0L,
    val insightStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
    val topic: String? = null,
    val zoneId: String? = null,
    val categoryId: String? = null,
    val place: RecordingPlace? = null,
    /** Model assigned to this session. */
    val transcriptModel: String? = null,
    /** Spoken language selected for this session. */
    val language: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
    /** True once the name was set explicitly by the owner. */
    val nameByOwner: Boolean = false,
)
