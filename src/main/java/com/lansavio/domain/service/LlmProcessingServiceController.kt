package com.lansavio.domain.service

import com.lansavio.domain.usecase.finish.FinishStep
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Controls the processing service's lifetime. */
interface LlmProcessingServiceController {
    /** Names of the holders currently keeping processing alive. */
    val heldBy: StateFlow<Set<String>> get() = NO_HOLDERS

    /** The default impl is a no-op. */
    fun showFinishing(recordings: Int, step: FinishStep) {}
    fun startProcessing(holder: String): Boolean
    fun stopProcessing(holder: String)
    val `protected`: StateFlow<Boolean>

    companion object {
        // Shared default for heldBy, exposed only as a StateFlow, so implementations that track no
        // holders report an empty set.
        val NO_HOLDERS: StateFlow<Set<String>> = MutableStateFlow(emptySet())
    }
}
