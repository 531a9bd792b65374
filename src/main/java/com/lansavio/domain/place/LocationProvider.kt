package com.lansavio.domain.place

/**
 * Which location provider a fix is read from.
 */
enum class LocationProvider { GPS, NETWORK, PASSIVE }
