package com.lansavio.domain.model

/**
 * Where a session was recorded.
 */
data class RecordingPlace(
    val latitude: Double,
    val longitude: Double,

    /** Null where the accuracy is not known. */
    val accuracyMeters: Float?,

    /** The name of the place, if it has one. */
    val name: String?,
) {
    /** Whether the coordinates lie within the valid latitude and longitude ranges. */
    fun isOnEarth(): Boolean =
        latitude in -90.0..90.0 && longitude in -180.0..180.0
}
