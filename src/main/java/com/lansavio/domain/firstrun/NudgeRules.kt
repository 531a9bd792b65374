/*
 * Picks at most one prompt to offer from facts about the user and a ledger of prompt states, and
 * stays silent while recording or just after a stop. offer first keeps a prompt the ledger reports
 * via onShow if it still applies, then takes the first NEVER_SHOWN prompt that is due. due adds
 * count and device thresholds on top of stillOffers.
 */
package com.lansavio.domain.firstrun

object NudgeRules {

    const val PING_AFTER_RECORDINGS = 2

    const val E2B_AFTER_RECORDINGS = 3

    const val E2B_FREE_BYTES = 5_000_000_000L

    const val E2B_OFFER_ON = false

    const val QUIET_AFTER_STOP_MS = 60_000L

    /**
     * List order sets priority, so when both prompts qualify, NOTIFY_PING is returned before
     * E2B_OFFER.
     */
    private val OFFERS = listOf(NudgeId.NOTIFY_PING, NudgeId.E2B_OFFER)

    fun offer(
        facts: NudgeFacts,
        ledger: NudgeLedger,
        nowMs: Long,
        e2bOn: Boolean = E2B_OFFER_ON
    ): NudgeId? {
        if (quiet(facts)) return null
        // An offer that is already showing and still applies wins over a new one.
        OFFERS.firstOrNull { ledger.onShow(it, nowMs) && stillOffers(it, facts, e2bOn) }
            ?.let { return it }
        // Example: two recordings with words, AI notes on, notifications askable but not allowed
        // or asked, and no reminder ask due gives NOTIFY_PING.
        return OFFERS.firstOrNull {
            ledger.state(it) == NudgeState.NEVER_SHOWN && due(it, facts, e2bOn)
        }
    }

    fun firstNotes(facts: NudgeFacts, ledger: NudgeLedger, nowMs: Long): Boolean =
        !quiet(facts) && facts.recordingsWithNotes >= 1 && ledger.open(NudgeId.FIRST_NOTES, nowMs)

    fun due(
        id: NudgeId,
        facts: NudgeFacts,
        e2bOn: Boolean = E2B_OFFER_ON
    ): Boolean = when (id) {
        NudgeId.NOTIFY_PING -> (facts.recordingsWithWords >= PING_AFTER_RECORDINGS ||
                facts.notesMissed) && stillOffers(id, facts, e2bOn)
        // Because e2bOn defaults to false, stillOffers fails, so this prompt is never due unless a
        // caller passes true.
        NudgeId.E2B_OFFER -> facts.recordingsWithNotes >= E2B_AFTER_RECORDINGS &&
                stillOffers(id, facts, e2bOn) &&
                facts.unmetered && facts.charging && facts.freeBytes >= E2B_FREE_BYTES
        // These two are not in OFFERS, so offer never returns them; FIRST_NOTES is decided by
        // firstNotes.
        NudgeId.RETENTION, NudgeId.FIRST_NOTES -> false
    }

    private fun stillOffers(id: NudgeId, facts: NudgeFacts, e2bOn: Boolean): Boolean = when (id) {
        NudgeId.NOTIFY_PING -> facts.aiNotesOn && !facts.notificationsAllowed &&
                facts.notificationsAskable && !facts.notificationsAsked && !facts.reminderAskDue
        NudgeId.E2B_OFFER -> e2bOn && !facts.biggerModelHere && facts.aiNotesOn
        NudgeId.RETENTION, NudgeId.FIRST_NOTES -> false
    }

    private fun quiet(facts: NudgeFacts): Boolean = facts.recordingLive || facts.justStopped
}
