package com.lansavio.domain.place

/**
 * Read access to the places gazetteer.
 *
 * [placesNear] returns named places whose centre is within [radiusMeters] of the given position.
 * Suspending, so the read stays off the main thread.
 */
interface Gazetteer {
    /**
     * An empty list means no place centre lies within the radius.
     */
    suspend fun placesNear(latitude: Double, longitude: Double, radiusMeters: Double): List<GazetteerPlace>
}
