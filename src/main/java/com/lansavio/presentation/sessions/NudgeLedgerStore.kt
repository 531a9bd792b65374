package com.lansavio.presentation.sessions

import com.lansavio.domain.firstrun.NudgeLedger
import kotlinx.coroutines.flow.StateFlow

/** The presentation-layer window onto a [NudgeLedger]. */
interface NudgeLedgerStore {

    /** What each nudge has been told about - at startup, and since. */
    val ledger: StateFlow<NudgeLedger>

    /** Read the ledger, decide and record - as one step. */
    fun update(change: (NudgeLedger) -> NudgeLedger)

    /** A line about the nudge, for a human. Does nothing by default. */
    fun log(line: String) {}
}
