package com.lansavio.domain.place

/**
 * The country the phone believes it is in, behind a boundary so the logic using it stays free of
 * Android's telephony API.
 */
interface PhoneCountry {
    /**
     * The country code, or null when the phone holds nothing readable.
     */
    fun code(): String?
}
