package com.lansavio.data.place

import com.lansavio.domain.place.GazetteerPlace
import com.lansavio.domain.place.Geo
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets

/**
 * The place names, searched by where they are.
 *
 * Stored flat in columns, sorted by latitude band and then by longitude.
 */
class PlaceIndex(
    private val bandsPerDegree: Int,
    private val latitudesE5: IntArray,
    private val longitudesE5: IntArray,
    private val populations: IntArray,
    private val countries: ByteArray,
    private val countryCodes: List<String>,
    private val nameStarts: IntArray,
    private val names: ByteArray,
) {
    val size = latitudesE5.size

    private val bandCount = bandsPerDegree * 180

    /**
     * Where each latitude band starts, and where the last ends. A search takes whole bands and
     * filters longitudes inside them.
     */
    private val bandStarts: IntArray

    init {
        require(bandsPerDegree > 0) { "No latitude bands" }
        require(longitudesE5.size == size && populations.size == size && countries.size == size) {
            "Columns of different lengths"
        }
        require(nameStarts.size == size + 1 && nameStarts.last() == names.size) { "Names don't fit the places" }

        // Places out of order would fall outside their band's range and never be found.
        val counts = IntArray(bandCount)
        for (i in 0 until size) {
            require(abs(latitudesE5[i]) <= 90 * SCALE && abs(longitudesE5[i]) <= 180 * SCALE) {
                "Place $i is not on the earth"
            }
            require(countries[i].toInt() and 0xFF < countryCodes.size) { "Place $i has no country" }
            // Non-empty names also keep the name starts strictly increasing.
            require(nameStarts[i + 1] > nameStarts[i]) { "Place $i has no name" }
            val band = bandOfE5(latitudesE5[i])
            if (i > 0) {
                val previous = bandOfE5(latitudesE5[i - 1])
                require(
                    band > previous || band == previous && longitudesE5[i] >= longitudesE5[i - 1],
                ) { "Place $i is out of order" }
            }
            counts[band]++
        }
        bandStarts = IntArray(bandCount + 1)
        for (band in 0 until bandCount) bandStarts[band + 1] = bandStarts[band] + counts[band]
    }

    fun placesNear(latitude: Double, longitude: Double, radiusMeters: Double): List<GazetteerPlace> {
        // Written as !(radiusMeters >= 0.0) so a NaN radius is rejected too.
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || !(radiusMeters >= 0.0)) return emptyList()

        // Reach in degrees of latitude; 111195.08... metres to a degree.
        val latitudeReach = radiusMeters / 111195.08023353292
        val south = max(-90.0, latitude - latitudeReach)
        val north = min(90.0, latitude + latitudeReach)

        // The east-west reach in degrees widens toward the pole, so it is taken at the most
        // poleward latitude of the search.
        val widestLatitude = Math.toRadians(max(abs(south), abs(north)))
        // At or near a pole the cosine is about zero, so the reach becomes huge or infinite, and
        // the first branch below takes the whole band.
        val longitudeReach = latitudeReach / cos(widestLatitude)

        val found = mutableListOf<GazetteerPlace>()
        for (band in bandOf(south)..bandOf(north)) {
            val west = longitude - longitudeReach
            val east = longitude + longitudeReach
            // A window across the antimeridian is searched in two parts, one at each end.
            when {
                longitudeReach >= 180 -> collect(band, -180.0, 180.0, latitude, longitude, radiusMeters, found)
                west < -180 -> {
                    // Longitude -179.5 with a reach of 1 gives west -180.5. It is searched as
                    // 179.5 to 180 and as -180 to -178.5.
                    collect(band, west + 360, 180.0, latitude, longitude, radiusMeters, found)
                    collect(band, -180.0, east, latitude, longitude, radiusMeters, found)
                }
                east > 180 -> {
                    collect(band, west, 180.0, latitude, longitude, radiusMeters, found)
                    collect(band, -180.0, east - 360, latitude, longitude, radiusMeters, found)
                }
                else -> collect(band, west, east, latitude, longitude, radiusMeters, found)
            }
        }
        return found
    }

    /** Places of one band within a window of longitudes, kept when they are within the radius. */
    private fun collect(
        band: Int,
        west: Double,
        east: Double,
        latitude: Double,
        longitude: Double,
        radiusMeters: Double,
        found: MutableList<GazetteerPlace>,
    ) {
        // Rounded outward so places on the edges are included.
        val westE5 = floor(west * SCALE).toInt()
        val eastE5 = ceil(east * SCALE).toInt()
        var i = firstAtOrEast(westE5, from = bandStarts[band], to = bandStarts[band + 1])
        // Longitudes are sorted within a band, so the scan stops at the first one past east.
        while (i < bandStarts[band + 1] && longitudesE5[i] <= eastE5) {
            val candidateLatitude = latitudesE5[i] / SCALE.toDouble()
            val candidateLongitude = longitudesE5[i] / SCALE.toDouble()
            // The window is a box, and this trims places in its corners that lie beyond the
            // radius.
            if (Geo.distanceMeters(latitude, longitude, candidateLatitude, candidateLongitude) <= radiusMeters) {
                found += GazetteerPlace(
                    String(names, nameStarts[i], nameStarts[i + 1] - nameStarts[i], Charsets.UTF_8),
                    countryCodes[countries[i].toInt() and 0xFF],
                    candidateLatitude,
                    candidateLongitude,
                    populations[i],
                )
            }
            i++
        }
    }

    /** The first of an east-sorted run in `from until to` at or east of `longitudeE5`. */
    private fun firstAtOrEast(longitudeE5: Int, from: Int, to: Int): Int {
        var low = from
        var high = to
        while (low < high) {
            // ushr halves the sum as unsigned, so the midpoint stays right even if low + high
            // overflows.
            val middle = (low + high) ushr 1
            if (longitudesE5[middle] < longitudeE5) low = middle + 1 else high = middle
        }
        return low
    }

    /**
     * Clamped so latitude 90 falls in the last band instead of one past it. With 2 bands per
     * degree, 90 gives 360, which is kept as 359.
     */
    private fun bandOf(latitude: Double) = min(((latitude + 90) * bandsPerDegree).toInt(), bandCount - 1)

    /**
     * In Long because (latitudeE5 + 9,000,000) × 255 bands reaches about 4.6 billion, past Int
     * range. The min puts latitude 90 in the last band.
     */
    private fun bandOfE5(latitudeE5: Int) =
        min(((latitudeE5 + 90L * SCALE) * bandsPerDegree / SCALE).toInt(), bandCount - 1)

    companion object {
        const val SCALE = 100000
    }
}
