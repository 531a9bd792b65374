package com.lansavio.domain.firstrun

import com.lansavio.domain.model.PauseReason

/**
 * What the network is allowed to let a download do right now.
 */
enum class NetworkVerdict {
    GO,

    /** No link of any kind. */
    WAIT_FOR_NETWORK,

    /** The only link is metered and mobile data is not allowed. */
    WAIT_FOR_WIFI;

    /** `null` for [GO]; the pause reason otherwise. */
    val pauseReason: PauseReason?
        get() = when (this) {
            // Only GO maps to null, so a null pause reason means bytes may flow.
            GO -> null
            WAIT_FOR_NETWORK -> PauseReason.NO_NETWORK
            WAIT_FOR_WIFI -> PauseReason.WIFI_ONLY
        }
}
