package com.lansavio.domain.firstrun

import kotlinx.coroutines.flow.StateFlow

/**
 * A live view of connectivity.
 */
interface NetworkWatch {

    /** The facts now, and every change after. */
    val facts: StateFlow<NetworkFacts>

}
