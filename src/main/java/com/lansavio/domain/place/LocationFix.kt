package com.lansavio.domain.place

/**
 * A position at a known instant.
 *
 * [elapsedRealtimeNanos] is the time of the fix on the clock read by
 * [LocationSource.elapsedRealtimeNanos], so a fix's age can be computed on one timebase.
 */
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val elapsedRealtimeNanos: Long,
)
