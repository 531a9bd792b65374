package com.lansavio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import java.util.Locale
import kotlin.math.roundToLong

/** Non-breaking space, keeps a size like "4.0 GB" on one line. */
private const val NBSP = '\u00A0'
private const val BYTES_PER_MB = 1_000_000.0
private const val BYTES_PER_GB = 1_000_000_000.0

/**
 * A model's download size as a clean, localized label ("35 MB", "4.0 GB"), so a raw
 * byte count never shows. Under a gigabyte it's a whole number of megabytes; from a
 * gigabyte up it's one decimal place.
 */
fun modelSizeLabel(bytes: Long, locale: Locale): String {
    // These are decimal units. The cutoff tests the rounded value, so 999,600,000 bytes rounds to
    // 1000 and shows as "1.0 GB", never "1000 MB".
    val mb = (bytes / BYTES_PER_MB).roundToLong()
    return if (mb < 1000) {
        "$mb${NBSP}MB"
    } else {
        // The locale sets the decimal separator, so a German locale gives "4,0 GB".
        String.format(locale, "%.1f%sGB", bytes / BYTES_PER_GB, NBSP)
    }
}

/** [modelSizeLabel] in the device's primary locale, so it follows the app language. */
@Composable
fun rememberSizeLabel(): (Long) -> String {
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on the locale, so a language change builds a new formatter.
    return remember(locale) { { bytes: Long -> modelSizeLabel(bytes, locale) } }
}
