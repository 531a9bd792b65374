/*
 * Bundles first-run, nudge, phone and notes inputs into one StripInputs value; the pair's first
 * element becomes stopAt and its second becomes now.
 */
package com.lansavio.presentation.sessions

import com.lansavio.domain.firstrun.FirstRunSnapshot
import com.lansavio.domain.firstrun.NudgeLedger

fun combineStripInputs(
    snapshot: FirstRunSnapshot,
    ledger: NudgeLedger,
    facts: PhoneFacts,
    aiNotesOn: Boolean,
    pair: Pair<Long, Long>,
): SessionsViewModel.StripInputs {
    val (stopAt, now) = pair
    return SessionsViewModel.StripInputs(snapshot, ledger, facts, aiNotesOn, stopAt, now)
}
