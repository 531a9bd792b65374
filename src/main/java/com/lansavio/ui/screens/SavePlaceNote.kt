package com.lansavio.ui.screens

/**
 * The note worth showing about the outcome of a place request: none, consent
 * refused, only an approximate position, or location turned off.
 */
enum class SavePlaceNote {
    /**
     * No note is shown for this outcome.
     */
    NONE,
    REFUSED,
    APPROXIMATE,
    LOCATION_OFF,
}
