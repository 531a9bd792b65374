package com.lansavio.ui.screens

/** Which place-related view the place panel is showing. */
enum class PlaceSheet { DETAILS, CONFIRM_REMOVE }
