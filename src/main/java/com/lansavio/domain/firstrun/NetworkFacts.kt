package com.lansavio.domain.firstrun

/**
 * What the radios are saying.
 */
data class NetworkFacts(
    val connected: Boolean,
    val validated: Boolean,
    val metered: Boolean,
) {
    companion object {
        /**
         * Not connected, so the verdict is WAIT_FOR_NETWORK whatever the mobile data setting.
         */
        val NONE = NetworkFacts(connected = false, validated = false, metered = false)

        /** A validated, unmetered network. */
        val WIFI = NetworkFacts(connected = true, validated = true, metered = false)

        /** A validated, metered network. */
        val MOBILE = NetworkFacts(connected = true, validated = true, metered = true)
    }
}
