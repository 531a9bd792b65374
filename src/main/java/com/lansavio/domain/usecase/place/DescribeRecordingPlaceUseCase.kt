package com.lansavio.domain.usecase.place

import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.place.Gazetteer
import com.lansavio.domain.place.Geo
import com.lansavio.domain.place.PlaceLabel
import com.lansavio.domain.place.PlaceNames
import java.util.concurrent.CancellationException

/**
 * Decides whether a recording's stored place deserves the word "near".
 *
 * When every gazetteer place carrying the stored name lies more than 3 km from
 * the recorded point, the label is marked uncertain, so the name can be shown
 * as "near …" instead of as the exact place.
 */
class DescribeRecordingPlaceUseCase(
    private val gazetteer: Gazetteer,
) {
    suspend operator fun invoke(place: RecordingPlace): PlaceLabel {
        val name = place.name ?: return PlaceLabel(place, near = false)

        val candidates = try {
            // Searched 1 km wider than the 25 km used when the name was chosen, so every place
            // considered then is covered again.
            gazetteer.placesNear(place.latitude, place.longitude, 26000.0)
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not mistaken for missing gazetteer data.
            throw cancelled
        } catch (trouble: Exception) {
            // No gazetteer data — say nothing rather than guess.
            return PlaceLabel(place, near = false)
        }

        val named = candidates.filter { candidate -> PlaceNames.isNameOf(name, candidate) }
        // Distance to the nearest place that carries the stored name.
        val center = named.minOfOrNull { candidate ->
            Geo.distanceMeters(place.latitude, place.longitude, candidate.latitude, candidate.longitude)
        }

        // No place carrying the name counts as certain. A nearest match at 3200 m marks the label
        // uncertain, while one at 2900 m does not.
        return PlaceLabel(place, near = center != null && center > 3000.0)
    }

    private companion object {
        @Deprecated("No longer used")
        const val SEARCH_MARGIN_METERS = 1000.0
    }
}
