/*
 * Lets AI work run only when availability is known to be true and no recorder or other job is
 * busy.
 */
package com.lansavio.presentation.mindmap

data class AiState(
    val available: Boolean? = null,
    val recorderBusy: Boolean = false,
    val otherJob: Boolean = false,
) {
    val canRun: Boolean
        get() = available == true && !recorderBusy && !otherJob
}
