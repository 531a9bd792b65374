/*
 * Tests NetworkPolicy's pure rules. verdict decides whether a download may start on the current
 * network. failure may reclassify a connect failure using the link's validated flag and a failure
 * count. retryDelayMs maps a retry number to a wait in milliseconds.
 */
package com.lansavio.domain.firstrun

import com.lansavio.domain.model.DownloadFailure
import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkPolicyTest {

    @Test
    fun downloadsWaitForTheRightNetwork() {
        assertEquals(NetworkVerdict.GO, NetworkPolicy.verdict(NetworkFacts.WIFI, mobileDataAllowed = false))
        assertEquals(NetworkVerdict.WAIT_FOR_WIFI, NetworkPolicy.verdict(NetworkFacts.MOBILE, mobileDataAllowed = false))
        assertEquals(NetworkVerdict.GO, NetworkPolicy.verdict(NetworkFacts.MOBILE, mobileDataAllowed = true))
        assertEquals(NetworkVerdict.WAIT_FOR_NETWORK, NetworkPolicy.verdict(NetworkFacts.NONE, mobileDataAllowed = true))
    }

    @Test
    fun repeatedConnectFailuresOnAValidatedLinkCountAsBlocked() {
        val validated = NetworkFacts.WIFI
        assertEquals(DownloadFailure.NO_CONNECTION, NetworkPolicy.failure(DownloadFailure.NO_CONNECTION, validated, 1))
        // On a validated link, a count of 1 keeps NO_CONNECTION and a count of 2 turns it into
        // BLOCKED.
        assertEquals(DownloadFailure.BLOCKED, NetworkPolicy.failure(DownloadFailure.NO_CONNECTION, validated, 2))
        // copy keeps the Wi-Fi facts and flips only validated, so even a count of 5 stays
        // NO_CONNECTION.
        val unvalidated = validated.copy(validated = false)
        assertEquals(DownloadFailure.NO_CONNECTION, NetworkPolicy.failure(DownloadFailure.NO_CONNECTION, unvalidated, 5))
    }

    @Test
    fun retryDelaysRampUpThenStay() {
        assertEquals(5_000L, NetworkPolicy.retryDelayMs(0))
        assertEquals(30_000L, NetworkPolicy.retryDelayMs(3))
        assertEquals(60_000L, NetworkPolicy.retryDelayMs(9))
    }
}
