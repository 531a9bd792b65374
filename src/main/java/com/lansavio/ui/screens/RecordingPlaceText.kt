package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.lansavio.domain.place.PlaceLabel
import com.lansavio.ui.R
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * The place readout — the place name when it is known, the name with a
 * "near" qualifier when [com.lansavio.domain.place.PlaceLabel.near] is set, and
 * the raw coordinates when there is no name.
 */
@Composable
fun placeText(label: PlaceLabel): String {
    // Without a name, coordinates are shown and the near flag is ignored.
    val name = label.place.name ?: return PlaceText.coordinates(label.place)
    return if (label.near) stringResource(R.string.g_place_near, name) else name
}

/**
 * The radius readout — whole metres (at least 1) below a kilometre, otherwise
 * kilometres to one decimal in the current locale.
 */
@Composable
fun placeAccuracyText(meters: Float): String =
    if (meters < 1_000f) {
        // The branch tests the unrounded value: 0.3 shows as 1 m, and 999.7 shows as 1000 m.
        stringResource(R.string.g_place_accuracy_m, meters.roundToInt().coerceAtLeast(1))
    } else {
        // The locale sets the decimal separator. For example, 2340 gives 2.3 or 2,3.
        val locale = LocalConfiguration.current.locales[0]
        stringResource(R.string.g_place_accuracy_km, "%.1f".format(locale, meters / 1_000f))
    }
