package com.lansavio.domain.place

/**
 * A place returned by the gazetteer.
 */
data class GazetteerPlace(
    val name: String,
    val countryCode: String,
    val latitude: Double,
    val longitude: Double,
    val population: Int,
)
