/*
 * Holds the whole first-run state in one immutable value and recomputes its screen, pending flags
 * and recording outlook on each read from stage, lookedAround and plan.
 */
package com.lansavio.domain.firstrun

/**
 * Everything about the first run in one value, with a few properties derived
 * from it.
 */
data class FirstRunSnapshot(
    val stage: FirstRunStage = FirstRunStage.GET_READY,
    val lookedAround: Boolean = false,
    val malayalamWanted: Boolean = true,
    val plan: FirstRunPlan = FirstRunPlan(emptyList()),
    val setup: FirstRunProgress? = null,
    val later: FirstRunProgress? = null,
    val network: NetworkFacts = NetworkFacts.NONE,
    val space: SpaceShortfall? = null,
    val readerFound: Int = 0,
) {
    /**
     * Not stored: copying with a new stage or lookedAround changes the screen.
     */
    val screen: FirstRunScreen
        get() = FirstRunFlow.screen(stage, lookedAround)

    /**
     * Asks the plan about AI_MODEL alone; an empty plan's answer comes from FirstRunPlan.pending.
     */
    val aiModelPending: Boolean
        get() = plan.pending(FirstRunPart.AI_MODEL)

    val readerPending: Boolean
        get() = plan.pending(FirstRunPart.READER)

    /**
     * Depends on stage only, not on plan or progress.
     */
    val firstRecordingAhead: Boolean
        get() = FirstRunFlow.firstRecordingAhead(stage)

}
