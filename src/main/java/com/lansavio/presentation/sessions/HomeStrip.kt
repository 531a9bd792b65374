package com.lansavio.presentation.sessions

import com.lansavio.domain.firstrun.FirstRunPart
import com.lansavio.domain.firstrun.FirstRunPlan
import com.lansavio.domain.firstrun.FirstRunSnapshot
import com.lansavio.domain.firstrun.NudgeFacts
import com.lansavio.domain.firstrun.NudgeId
import com.lansavio.domain.firstrun.NudgeLedger
import com.lansavio.domain.firstrun.NudgeRules
import com.lansavio.domain.usecase.todo.ReminderPrompt
import com.lansavio.domain.usecase.todo.ReminderPrompts
import com.lansavio.presentation.firstrun.StripState

object HomeStrip {
    data class Decision(
        val strip: StripState?,
        /** When this decision can next change on its own; null when nothing changes without new input. */
        val nextChangeAtMs: Long?,
        /** A recording is live or has only just stopped. */
        val quiet: Boolean = false,
    )

    /**
     * Time enters only through nowMs, so callers re-run this at nextChangeAtMs or when any input
     * changes.
     */
    fun decide(
        snapshot: FirstRunSnapshot,
        ledger: NudgeLedger,
        recordings: StripRecordings,
        phone: PhoneFacts,
        aiNotesOn: Boolean,
        malayalamOnPhone: Boolean,
        recordingLive: Boolean,
        lastStopAtMs: Long,
        nowMs: Long,
        remindersPending: Boolean = false,
        e2bOn: Boolean = false,
    ): Decision {
        // The strip stays quiet for a minute after the last recording stopped.
        val quietUntil = maxOf(lastStopAtMs, recordings.lastEndedAtMs) + 60_000L
        /**
         * True only when ReminderPrompts answers Ask.
         */
        val reminderAsk = ReminderPrompts.decide(
            remindersPending,
            phone.notificationsAllowed,
            phone.notificationsAskable,
            phone.notificationsAsked,
        ) == ReminderPrompt.Ask
        /**
         * Arguments are positional, so their order must match NudgeFacts; swapping two Booleans
         * still compiles. With the last stop at 10_000, nowMs 69_999 is just stopped and 70_000 is
         * not. The bigger model also counts once it is in the plan.
         */
        val facts = NudgeFacts(
            recordings.withWords,
            recordings.withNotes.size,
            recordingLive,
            (nowMs < quietUntil),
            phone.notificationsAllowed,
            phone.notificationsAskable,
            phone.notificationsAsked,
            reminderAsk,
            phone.notesMissed > 0,
            phone.biggerModelOnPhone || snapshot.plan.item(FirstRunPart.BIGGER_AI_MODEL) != null,
            aiNotesOn,
            snapshot.network.connected && !snapshot.network.metered,
            phone.charging,
            phone.freeBytes,
        )
        /**
         * A dropped Malayalam or reader download leads to the same failed strip.
         */
        val malayalamFailed = malayalamDropped(snapshot, ledger, malayalamOnPhone) ||
            readerDropped(snapshot, ledger, aiNotesOn)
        /**
         * Only the first recording with notes is offered, and only when the rules allow it.
         */
        val firstNotes = recordings.withNotes.firstOrNull()
            ?.takeIf { NudgeRules.firstNotes(facts, ledger, nowMs) }
            ?.let { StripState.FirstNotes(it) }
        /**
         * The missed-notes flag is only set on NOTIFY_PING.
         */
        val nudge = NudgeRules.offer(facts, ledger, nowMs, e2bOn)?.let { id ->
            StripState.Nudge(id, id == NudgeId.NOTIFY_PING && facts.notesMissed)
        }
        val strip = StripState.first(
            StripState.download(snapshot.later, snapshot.plan, snapshot.space),
            malayalamFailed,
            firstNotes,
            nudge,
            nudge?.missedNotes == true && !ledger.onShow(NudgeId.FIRST_NOTES, nowMs),
        )
        // The earliest upcoming moment the decision can change by itself.
        val nextChange = listOfNotNull(quietUntil, ledger.nextFadeAtMs)
            .filter { it > nowMs }
            .minOrNull()
        /**
         * Past moments are filtered out, so nextChange is null once both the quiet minute and the
         * fade have passed.
         */
        return Decision(strip, nextChange, facts.recordingLive || facts.justStopped)
    }

    /** Malayalam was dropped from the plan, has not been retried, and is not on the phone. */
    fun malayalamDropped(snapshot: FirstRunSnapshot, ledger: NudgeLedger, malayalamOnPhone: Boolean): Boolean =
        snapshot.plan.item(FirstRunPart.MALAYALAM)?.status == FirstRunPlan.Status.DROPPED &&
            !ledger.malayalamRetried && !malayalamOnPhone

    /** The reader was dropped from the plan, has not been retried, and AI notes are on. */
    fun readerDropped(snapshot: FirstRunSnapshot, ledger: NudgeLedger, aiNotesOn: Boolean): Boolean =
        snapshot.plan.item(FirstRunPart.READER)?.status == FirstRunPlan.Status.DROPPED &&
            !ledger.readerRetried && aiNotesOn
}
