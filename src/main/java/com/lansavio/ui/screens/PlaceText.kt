package com.lansavio.ui.screens

import com.lansavio.domain.model.RecordingPlace
import com.lansavio.domain.place.PlaceLabel
import java.util.Locale

/** Text shown about where something was recorded. */
object PlaceText {

    /** The entry's coordinates, to five decimal places. */
    fun coordinates(place: RecordingPlace): String =
        "%.5f, %.5f".format(Locale.ROOT, place.latitude, place.longitude)

    /**
     * The label to show for a stored place: the looked-up label if it belongs to
     * that place, otherwise a plain label for the stored place itself.
     */
    fun shown(stored: RecordingPlace?, looked: PlaceLabel?): PlaceLabel? =
        looked?.takeIf { it.place == stored } ?: stored?.let { PlaceLabel(it, near = false) }

    /** One markdown list item: "- label: place". */
    fun markdownItem(label: String, place: String) = "- $label: $place"

    /**
     * The text prefixed with a labelled place line. A null place leaves the text
     * untouched.
     */
    fun withPlace(label: String, place: String?, text: String): String =
        place?.let { "$label: $it\n\n$text" } ?: text

    /**
     * A geo URI with the coordinates to six decimal places, repeated in the query
     * along with the percent-encoded label.
     */
    fun geoUri(place: RecordingPlace, label: String): String {
        // Locale.ROOT keeps the decimal point, so a comma locale cannot break the "lat,lon" pair,
        // e.g. "51.500000,-0.120000".
        val coords = "%.6f,%.6f".format(Locale.ROOT, place.latitude, place.longitude)
        // The label is encoded, so its own parentheses cannot close the query early.
        return "geo:$coords?q=$coords(${percentEncoded(label)})"
    }

    /**
     * Percent-encodes the UTF-8 bytes of [text]. Only the RFC 3986 unreserved set
     * passes through; everything else becomes uppercase hex.
     */
    private fun percentEncoded(text: String): String = buildString {
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed. Masking makes 0xC3 read as 195, so it prints "C3" rather
            // than "FFFFFFC3".
            val b = byte.toInt() and 0xff
            // Every byte from 0x80 up falls to the encoded branch, so multi-byte characters are
            // always escaped.
            when (b.toChar()) {
                in 'A'..'Z', in 'a'..'z', in '0'..'9', '-', '_', '.', '~' -> append(b.toChar())
                else -> append("%%%02X".format(Locale.ROOT, b))
            }
        }
    }
}
