package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.place.PlaceLabel

/** The place label of a recording, or the error from resolving it. */
data class RecordingPlaceUiState(
    val label: PlaceLabel? = null,
    val error: PlaceError? = null,
)
