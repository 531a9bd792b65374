/*
 * Inputs that decide whether the queue runs or pauses. By default nothing is paused, blocked or
 * short on space, and network is NetworkFacts.WIFI.
 */
package com.lansavio.domain.firstrun

import com.lansavio.domain.model.PauseReason

data class QueueFacts(
    val userPaused: Boolean = false,
    val network: NetworkFacts = NetworkFacts.WIFI,
    val mobileDataAllowed: Boolean = false,
    val spaceShort: Boolean = false,
    val blocked: Boolean = false,
    val retryWait: PauseReason? = null
)
