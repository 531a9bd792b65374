package com.lansavio.ui.export

import com.lansavio.domain.model.RecordingPlace
import java.time.ZoneId
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The three-letter airport code that export names carry to tell where they were made: the airport
 * nearest to the recording's place when one lies within [NEAR_KM], else the airport of the time
 * zone's city, else the first three letters of that city.
 */
object AirportCode {

    private class Airport(val code: String, val zone: String, val latitude: Double, val longitude: Double)

    private const val NEAR_KM = 150.0

    private val AIRPORTS = listOf(
        Airport("COK", "Asia/Kolkata", 10.152, 76.402),
        Airport("TRV", "Asia/Kolkata", 8.482, 76.920),
        Airport("CCJ", "Asia/Kolkata", 11.137, 75.955),
        Airport("BLR", "Asia/Kolkata", 13.199, 77.706),
        Airport("MAA", "Asia/Kolkata", 12.990, 80.169),
        Airport("BOM", "Asia/Kolkata", 19.089, 72.868),
        Airport("DEL", "Asia/Kolkata", 28.556, 77.100),
        Airport("DXB", "Asia/Dubai", 25.253, 55.365),
        Airport("DOH", "Asia/Qatar", 25.273, 51.608),
        Airport("BER", "Europe/Berlin", 52.366, 13.503),
        Airport("FRA", "Europe/Berlin", 50.038, 8.562),
        Airport("MUC", "Europe/Berlin", 48.354, 11.786),
        Airport("HAM", "Europe/Berlin", 53.630, 9.988),
        Airport("CGN", "Europe/Berlin", 50.866, 7.143),
        Airport("VIE", "Europe/Vienna", 48.110, 16.570),
        Airport("ZRH", "Europe/Zurich", 47.458, 8.555),
        Airport("LHR", "Europe/London", 51.470, -0.454),
        Airport("CDG", "Europe/Paris", 49.010, 2.548),
        Airport("AMS", "Europe/Amsterdam", 52.310, 4.768),
        Airport("JFK", "America/New_York", 40.641, -73.778),
        Airport("SFO", "America/Los_Angeles", 37.621, -122.379),
        Airport("SIN", "Asia/Singapore", 1.364, 103.991),
    )

    fun of(place: RecordingPlace?, zone: ZoneId): String {
        val near = place?.takeIf { it.isOnEarth() }?.let { p ->
            AIRPORTS.minByOrNull { kilometres(p.latitude, p.longitude, it.latitude, it.longitude) }
                ?.takeIf { kilometres(p.latitude, p.longitude, it.latitude, it.longitude) <= NEAR_KM }
        }
        if (near != null) return near.code
        val id = zone.normalized().id
        AIRPORTS.firstOrNull { it.zone == id }?.let { return it.code }
        // "America/Argentina/Buenos_Aires" gives "BUE"; an offset such as "+05:30" gives "UTC".
        val city = id.substringAfterLast('/').filter { it.isLetter() }.uppercase()
        return if (city.length >= 3) city.take(3) else "UTC"
    }

    /** Great-circle distance by the haversine formula. */
    private fun kilometres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
