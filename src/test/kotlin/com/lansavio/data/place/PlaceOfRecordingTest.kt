/*
 * Checks that a location fix turns into a place name. AndroidLocationSource feeds
 * TakeLocationFixUseCase. The fix's coordinates go to AssetGazetteer.placesNear within
 * PlaceNames.MAX_DISTANCE_METERS, and PlaceNames.choose picks a name from those candidates. The
 * permission grant and the simulated location must come before the second takeFix call, because
 * the first call runs without permission and must return null.
 */
package com.lansavio.data.place

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lansavio.domain.place.PlaceNames
import com.lansavio.domain.usecase.place.TakeLocationFixUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PlaceOfRecordingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aFixFromTheLocationManagerIsNamedFromTheBundledPlaces() = runBlocking {
        val source = AndroidLocationSource(context)
        val takeFix = TakeLocationFixUseCase(source)
        // Without a location permission there is no fix.
        assertNull(takeFix(SystemClock.elapsedRealtimeNanos()))

        // Granting through the Robolectric shadow changes the permission check the source sees, so
        // the same takeFix instance now yields a fix.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 37.4220
                longitude = -122.0841
                accuracy = 12f
                // The fix is stamped with the current elapsed-realtime clock, so its age relative
                // to the time passed to takeFix is close to zero.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        val fix = takeFix(SystemClock.elapsedRealtimeNanos())!!.fix
        val near = AssetGazetteer(context).placesNear(fix.latitude, fix.longitude, PlaceNames.MAX_DISTANCE_METERS)
        assertEquals("Mountain View", PlaceNames.choose(fix.latitude, fix.longitude, near)?.name)
        // Far from every bundled place, nothing is named.
        assertNull(PlaceNames.choose(0.0, 0.0, AssetGazetteer(context).placesNear(0.0, 0.0, PlaceNames.MAX_DISTANCE_METERS)))
    }
}
