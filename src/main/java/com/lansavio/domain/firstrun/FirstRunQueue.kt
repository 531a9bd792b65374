package com.lansavio.domain.firstrun

import com.lansavio.domain.model.PauseReason

/**
 * The first-run queue rules: facts in and a decision out.
 */
object FirstRunQueue {

    /**
     * What goes out next. GET_READY holds every download.
     */
    fun next(
        plan: FirstRunPlan,
        stage: FirstRunStage,
        firstRecordingSaved: Boolean,
        aiNotesOn: Boolean
    ): FirstRunPlan.Item? {
        // A null item makes [step] return Idle, so nothing starts in this stage.
        if (stage == FirstRunStage.GET_READY) return null
        return when {
            // With AI notes off their parts are skipped, but the plan keeps them.
            aiNotesOn -> plan
            else -> plan.copy(items = plan.items.filterNot { it.part.forAiNotes })
        }.next(firstRecordingSaved)
    }

    /**
     * Checks run top to bottom and the first match wins: a space shortage is reported before a
     * block, a block before a network pause, and retryWait only when the network allows the
     * download.
     */
    fun step(item: FirstRunPlan.Item?, facts: QueueFacts): QueueStep = when {
        item == null -> QueueStep.Idle
        // A pause by the user only holds parts needed before the first recording.
        facts.userPaused && item.part.beforeFirstRecording -> QueueStep.Hold(item.part, PauseReason.USER)
        // Checked before the other holds: such an item is not waiting on them.
        item.waitsForTap -> QueueStep.WaitsForTap(item.part)
        facts.spaceShort -> QueueStep.Hold(item.part, PauseReason.NOT_ENOUGH_STORAGE)
        facts.blocked -> QueueStep.Hold(item.part, PauseReason.BLOCKED)
        else -> (NetworkPolicy.verdict(facts.network, facts.mobileDataAllowed).pauseReason
            ?: facts.retryWait)
            ?.let { QueueStep.Hold(item.part, it) }
            ?: QueueStep.Run(item.part)
    }
}
