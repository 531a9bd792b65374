package com.lansavio.domain.place

import com.lansavio.domain.model.RecordingPlace

/**
 * A matched place for a recording, and whether the recording was made near it.
 */
data class PlaceLabel(
    val place: RecordingPlace,
    val near: Boolean,
)
