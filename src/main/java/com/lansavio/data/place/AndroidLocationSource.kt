/*
 * Reads the device location through the platform LocationManager and turns each reading into a
 * LocationFix. Both fix methods need a LocationManager and a granted fine or coarse permission,
 * and return null instead of throwing when either is missing or the platform rejects the call.
 * currentFix turns the one-shot platform callback into a suspend call whose cancellation also
 * cancels the platform request.
 */
package com.lansavio.data.place

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.SystemClock
import com.lansavio.domain.place.LocationFix
import com.lansavio.domain.place.LocationProvider
import com.lansavio.domain.place.LocationSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A [LocationSource] over the platform [LocationManager], usable when fine
 * or coarse location is granted.
 */
class AndroidLocationSource @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : LocationSource {

    /**
     * Null when the platform offers no location service, and then both fix methods return null.
     */
    private val manager: LocationManager? =
        context.getSystemService(LocationManager::class.java)

    override fun isAllowed(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Fixes are stamped on this same clock, so a caller can subtract a fix's elapsedRealtimeNanos
     * from this to get its age.
     */
    override fun elapsedRealtimeNanos(): Long = SystemClock.elapsedRealtimeNanos()

    override fun lastFix(provider: LocationProvider): LocationFix? {
        val m = manager ?: return null
        if (!isAllowed()) return null
        return try {
            // Only the cached reading is returned here and no new request is made; this is null
            // when the provider has none.
            m.getLastKnownLocation(providerName(provider))?.toFix()
        } catch (_: SecurityException) {
            // The permission can be revoked between the check and the call.
            null
        } catch (_: IllegalArgumentException) {
            // Thrown when the platform does not accept the provider name.
            null
        }
    }

    override suspend fun currentFix(provider: LocationProvider): LocationFix? {
        val m = manager ?: return null
        if (!isAllowed()) return null
        return suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // This is registered before the request starts, so a cancel that arrives at any point
            // after it reaches the platform through the signal.
            continuation.invokeOnCancellation { signal.cancel() }
            try {
                // Runnable::run runs the callback directly on the thread that delivers it, and a
                // null location resumes with a null fix.
                m.getCurrentLocation(
                    providerName(provider),
                    signal,
                    Runnable::run,
                ) { location ->
                    continuation.resume(location?.toFix())
                }
            } catch (_: SecurityException) {
                continuation.resume(null)
            } catch (_: IllegalArgumentException) {
                continuation.resume(null)
            }
        }
    }

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The when has no else branch, so a new LocationProvider value must be given a platform name
     * here before this compiles.
     */
    private fun providerName(provider: LocationProvider): String =
        when (provider) {
            LocationProvider.GPS -> LocationManager.GPS_PROVIDER
            LocationProvider.NETWORK -> LocationManager.NETWORK_PROVIDER
            LocationProvider.PASSIVE -> LocationManager.PASSIVE_PROVIDER
        }

    /** Maps a platform reading to a [LocationFix]. */
    internal fun Location.toFix(): LocationFix = LocationFix(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = if (hasAccuracy()) accuracy else null,
        elapsedRealtimeNanos = elapsedRealtimeNanos,
    )
}
