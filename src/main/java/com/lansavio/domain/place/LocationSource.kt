package com.lansavio.domain.place

/**
 * The device's position, behind a boundary so the logic using it stays free of Android's
 * location API.
 */
interface LocationSource {

    /**
     * This app holds the runtime location permission.
     */
    fun isAllowed(): Boolean

    /**
     * The last position held under [provider], or null when none is held.
     */
    fun lastFix(provider: LocationProvider): LocationFix?

    /**
     * The current position under [provider], or null when none could be obtained.
     */
    suspend fun currentFix(provider: LocationProvider): LocationFix?

    /**
     * The current instant on the clock [LocationFix.elapsedRealtimeNanos] is measured against.
     */
    fun elapsedRealtimeNanos(): Long
}
