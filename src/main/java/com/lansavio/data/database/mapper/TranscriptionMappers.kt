/*
 * Converts transcription sessions, list rows, segments, segment readings and LLM insights between
 * database entities and domain models, and holds the JSON helpers that other mappers use for
 * string lists. Sessions flatten their optional place into four nullable columns and rebuild it on
 * read, while enum fields are stored by name and the language by its code. Mode, strategy and list
 * reads substitute defaults or empty values for bad stored data instead of throwing.
 */
package com.lansavio.data.database.mapper

import com.lansavio.data.database.dao.SessionListRow
import com.lansavio.data.database.entity.LlmInsightEntity
import com.lansavio.data.database.entity.SegmentReadingEntity
import com.lansavio.data.database.entity.TranscriptionSegmentEntity
import com.lansavio.data.database.entity.TranscriptionSessionEntity
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.model.SegmentReading
import com.lansavio.domain.model.SessionListItem
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession

import org.json.JSONArray

fun TranscriptionSessionEntity.toDomain(): TranscriptionSession = TranscriptionSession(
    id = id,
    name = name,
    createdAt = createdAt,
    lastModifiedAt = lastModifiedAt,
    mode = try {
        // valueOf throws IllegalArgumentException for a name with no matching constant; only that
        // exception is caught, so it alone triggers the default.
        RecordingMode.valueOf(mode)
    } catch (_: IllegalArgumentException) {
        RecordingMode.SIMPLE_LISTENING
    },
    inputLanguage = inputLanguage,
    outputLanguage = outputLanguage,
    durationMs = durationMs,
    insightStrategy = try {
        InsightStrategy.valueOf(insightStrategy)
    } catch (_: IllegalArgumentException) {
        InsightStrategy.REAL_TIME
    },
    topic = topic,
    zoneId = zoneId,
    categoryId = categoryId,
    place = placeOf(latitude, longitude, locationAccuracyMeters, placeName),
    transcriptModel = transcriptModel,
    // The stored code resolves through RecordingLanguage's own lookup.
    language = RecordingLanguage.fromCode(language),
    nameByOwner = nameByOwner,
)

/**
 * A place needs both coordinates; an accuracy or name without them
 * becomes no place at all rather than a half-populated value object.
 */
private fun placeOf(
    latitude: Double?,
    longitude: Double?,
    accuracyMeters: Float?,
    name: String?,
): RecordingPlace? = if (latitude != null && longitude != null) {
    // Accuracy and name stay nullable inside a place, so only the two coordinates decide whether a
    // place exists.
    RecordingPlace(latitude, longitude, accuracyMeters, name)
} else {
    null
}

/**
 * A null place writes null into all four location columns, which placeOf turns back into no place
 * on read.
 */
fun TranscriptionSession.toEntity(): TranscriptionSessionEntity = TranscriptionSessionEntity(
    id = id,
    name = name,
    createdAt = createdAt,
    lastModifiedAt = lastModifiedAt,
    mode = mode.name,
    inputLanguage = inputLanguage,
    outputLanguage = outputLanguage,
    durationMs = durationMs,
    insightStrategy = insightStrategy.name,
    topic = topic,
    zoneId = zoneId,
    categoryId = categoryId,
    latitude = place?.latitude,
    longitude = place?.longitude,
    locationAccuracyMeters = place?.accuracyMeters,
    placeName = place?.name,
    transcriptModel = transcriptModel,
    language = language.code,
    nameByOwner = nameByOwner,
)

/**
 * The nested session goes through the same tolerant session conversion, so a bad mode or strategy
 * in one row does not break the list.
 */
fun SessionListRow.toDomain(): SessionListItem = SessionListItem(
    session = session.toDomain(),
    categoryName = categoryName,
    hasTranscript = hasTranscript,
    hasNotes = hasNotes,
)

fun TranscriptionSegmentEntity.toDomain(): TranscriptionSegment = TranscriptionSegment(
    id = id,
    sessionId = sessionId,
    text = text,
    timestamp = timestamp,
    isComplete = isComplete,
)

fun TranscriptionSegment.toEntity(): TranscriptionSegmentEntity = TranscriptionSegmentEntity(
    id = id,
    sessionId = sessionId,
    text = text,
    timestamp = timestamp,
    isComplete = isComplete,
)

/**
 * The score read here may be null because toEntity drops non-finite values before saving.
 */
fun SegmentReadingEntity.toDomain(): SegmentReading = SegmentReading(
    segmentId = segmentId,
    sessionId = sessionId,
    sourceSha256 = sourceSha256,
    text = text,
    model = model,
    score = score,
    windowId = windowId,
    createdAt = createdAt,
)

/**
 * A non-finite score (NaN or infinity) is stored as null; a finite score is kept as is.
 */
fun SegmentReading.toEntity(): SegmentReadingEntity {
    val finiteScore = score?.takeIf { it.isFinite() }
    return SegmentReadingEntity(
        segmentId = segmentId,
        sessionId = sessionId,
        sourceSha256 = sourceSha256,
        text = text,
        model = model,
        score = finiteScore,
        windowId = windowId,
        createdAt = createdAt,
    )
}

/**
 * Source segment ids are decoded from their JSON string, and malformed JSON gives an empty list;
 * tasks passes through unchanged in both directions.
 */
fun LlmInsightEntity.toDomain(): LlmInsight = LlmInsight(
    id = id,
    sessionId = sessionId,
    title = title,
    content = content,
    tasks = tasks,
    timestamp = timestamp,
    sourceSegmentIds = parseStringList(sourceSegmentIds),
    editedAt = editedAt,
)

fun LlmInsight.toEntity(): LlmInsightEntity = LlmInsightEntity(
    id = id,
    sessionId = sessionId,
    title = title,
    content = content,
    tasks = tasks,
    timestamp = timestamp,
    sourceSegmentIds = serializeStringList(sourceSegmentIds),
    editedAt = editedAt,
)

/**
 * For listOf("a", "b") this produces ["a","b"], and for an empty list it produces [];
 * parseStringList reverses it.
 */
fun serializeStringList(items: List<String>): String =
    JSONArray().also { array -> items.forEach(array::put) }.toString()

/** Malformed stored JSON degrades to an empty list rather than crashing the read. */
fun parseStringList(json: String): List<String> = try {
    val array = JSONArray(json)
    List(array.length()) { array.getString(it) }
} catch (_: Exception) {
    // Any exception, including one from a single bad element, discards the whole list, so a
    // partial list is never returned.
    emptyList()
}
