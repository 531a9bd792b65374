package com.lansavio.presentation.sessiondetails

/** A place tag's failures. */
enum class PlaceError { RemoveFailed, NoMapsApp }
