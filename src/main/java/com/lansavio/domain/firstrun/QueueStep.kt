/*
 * Queue outcome: do nothing, run a part, hold a part with a reason, or wait for a tap.
 */
package com.lansavio.domain.firstrun

import com.lansavio.domain.model.PauseReason

sealed interface QueueStep {

    data object Idle : QueueStep

    data class Run(val part: FirstRunPart) : QueueStep

    data class Hold(val part: FirstRunPart, val reason: PauseReason) : QueueStep

    data class WaitsForTap(val part: FirstRunPart) : QueueStep
}
