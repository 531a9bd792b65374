package com.lansavio.domain.place

/** Picks a place from gazetteer candidates and formats the name stored for it. */
object PlaceNames {
    /** Candidates further than this are out of reach. */
    const val MAX_DISTANCE_METERS = 25_000.0

    /** Within this, the nearest candidate counts as the place itself. */
    const val AT_PLACE_METERS = 1_000.0

    /** Within this gap from the nearest, candidates are equally plausible and the bigger place wins. */
    const val SAME_SPOT_METERS = 2_000.0

    const val NEAR_BEYOND_METERS = 3_000.0

    /** Null when no candidate is within [MAX_DISTANCE_METERS]. */
    fun choose(
        latitude: Double,
        longitude: Double,
        candidates: List<GazetteerPlace>,
    ): GazetteerPlace? {
        // Pairs each candidate with its distance; exactly MAX_DISTANCE_METERS still counts. No
        // candidates, or none in reach, leaves this empty.
        val ranked =
            candidates
                .map { it to Geo.distanceMeters(latitude, longitude, it.latitude, it.longitude) }
                .filter { (_, meters) -> meters <= MAX_DISTANCE_METERS }
        // At distance 0 from itself, the nearest is always in the same-spot group below, so
        // neither maxWith sees an empty list.
        val nearest = ranked.minByOrNull { (_, meters) -> meters }?.first ?: return null
        // Nothing within AT_PLACE_METERS: population is weighed against the squared distance
        return if (ranked.minBy { (_, meters) -> meters }.second > AT_PLACE_METERS) {
            // 100,000 people at 5,000 m score 0.004 and beat 1,000 people at 1,500 m, about
            // 0.00044.
            ranked.maxWith(
                // Among equals, the nearer place wins
                compareBy<Pair<GazetteerPlace, Double>> { (place, meters) -> place.population / (meters * meters) }
                    .thenByDescending { (_, meters) -> meters },
            ).first
        } else {
            // Among equal spots, size wins
            ranked.filter { (place, _) ->
                Geo.distanceMeters(nearest.latitude, nearest.longitude, place.latitude, place.longitude) <= SAME_SPOT_METERS
            }.maxWith(
                compareBy<Pair<GazetteerPlace, Double>> { it.first.population }.thenByDescending { it.second },
            ).first
        }
    }

    /**
     * The country code is added only when the phone country is known and differs, ignoring case.
     */
    fun storedName(
        place: GazetteerPlace,
        phoneCountry: String?,
    ): String = if (phoneCountry == null || place.countryCode.equals(phoneCountry, ignoreCase = true)) place.name else "${place.name}, ${place.countryCode}"

    /** Whether [storedName] is one of the forms [storedName] produces for [place]. */
    fun isNameOf(
        storedName: String,
        place: GazetteerPlace,
    ): Boolean = storedName == place.name || storedName == "${place.name}, ${place.countryCode}"
}
