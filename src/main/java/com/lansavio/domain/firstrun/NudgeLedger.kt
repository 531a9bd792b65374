package com.lansavio.domain.firstrun

/**
 * The record of what has been offered, accepted, declined or let go, one entry
 * per nudge.
 */
data class NudgeLedger(
    val entries: Map<NudgeId, NudgeEntry> = emptyMap(),
    /** Whether the one Malayalam retry has been used. */
    val malayalamRetried: Boolean = false,
    /** Whether the one Reader retry has been used. */
    val readerRetried: Boolean = false,
) {
    fun state(id: NudgeId): NudgeState = entries[id]?.state ?: NudgeState.NEVER_SHOWN

    /** Whether the nudge may be offered: never shown, or shown and not yet faded. */
    fun open(id: NudgeId, nowMs: Long): Boolean =
        state(id) == NudgeState.NEVER_SHOWN || onShow(id, nowMs)

    /** Whether the nudge is shown and has not yet faded. */
    fun onShow(id: NudgeId, nowMs: Long): Boolean =
        state(id) == NudgeState.SHOWN && !fadedBy(id, nowMs)

    fun shown(id: NudgeId, atMs: Long): NudgeLedger =
        if (state(id) == NudgeState.NEVER_SHOWN) with(id, NudgeEntry(NudgeState.SHOWN, atMs)) else this

    fun answered(id: NudgeId, accepted: Boolean, atMs: Long): NudgeLedger =
        when (state(id)) {
            NudgeState.NEVER_SHOWN, NudgeState.SHOWN -> {
                val state = if (accepted) NudgeState.ACCEPTED else NudgeState.DECLINED
                with(id, NudgeEntry(state, entries[id]?.shownAtMs ?: atMs))
            }
            else -> this
        }

    /**
     * Lets a shown nudge go; with [unseen], a nudge that was never shown goes
     * too.
     */
    fun gone(id: NudgeId, unseen: Boolean = false): NudgeLedger {
        val entry = entries[id] ?: NudgeEntry()
        val goes = entry.state == NudgeState.SHOWN || (unseen && entry.state == NudgeState.NEVER_SHOWN)
        return if (goes) with(id, entry.copy(state = NudgeState.GONE)) else this
    }

    /** Marks every shown nudge whose time has run out as gone. */
    fun faded(nowMs: Long): NudgeLedger =
        copy(
            entries = entries.mapValues { (id, entry) ->
                if (fadedBy(id, nowMs)) entry.copy(state = NudgeState.GONE) else entry
            },
        )

    /** When the earliest shown nudge fades, or null if none has a shown time. */
    val nextFadeAtMs: Long? get() =
        entries.values
            .filter { it.state == NudgeState.SHOWN }
            .mapNotNull { it.shownAtMs }
            .minOrNull()
            ?.plus(SHOWN_FOR_MS)

    fun malayalamRetryUsed(): NudgeLedger = copy(malayalamRetried = true)

    fun readerRetryUsed(): NudgeLedger = copy(readerRetried = true)

    /** Each nudge whose state differs in [after], paired with its state there. */
    fun changes(after: NudgeLedger): List<Pair<NudgeId, NudgeState>> =
        NudgeId.entries.filter { state(it) != after.state(it) }.map { it to after.state(it) }

    /**
     * The ledger as key/value pairs; a nudge without an entry writes no key.
     */
    fun stored(): Map<String, Any> = buildMap {
        this@NudgeLedger.entries.forEach { (id, entry) ->
            put(id.name, entry.state.name)
            entry.shownAtMs?.let { put("${id.name}$SHOWN_AT", it) }
        }
        put(MALAYALAM_RETRIED, malayalamRetried)
        put(READER_RETRIED, readerRetried)
    }

    // A shown nudge without a shown time counts as faded.
    private fun fadedBy(id: NudgeId, nowMs: Long): Boolean {
        val entry = entries[id] ?: return false
        return entry.state == NudgeState.SHOWN &&
            nowMs - (entry.shownAtMs ?: return true) >= SHOWN_FOR_MS
    }

    private fun with(id: NudgeId, entry: NudgeEntry): NudgeLedger =
        copy(entries = entries + (id to entry))

    companion object {
        /** Key of the Malayalam retry flag in [stored]. */
        const val MALAYALAM_RETRIED = "malayalam_retried"

        /** Key of the Reader retry flag in [stored]. */
        const val READER_RETRIED = "reader_retried"

        /** Suffix of the key holding when a nudge was shown. */
        const val SHOWN_AT = "_shown_at"

        /** How long a shown nudge stays before it fades: one day. */
        const val SHOWN_FOR_MS: Long = 86_400_000L

        /** Rebuilds a ledger from what [stored] wrote. */
        fun read(values: Map<String, Any?>): NudgeLedger {
            val entries = NudgeId.entries.mapNotNull { id ->
                NudgeState.entries.firstOrNull { it.name == values[id.name] }
                    ?.let { id to NudgeEntry(it, values["${id.name}$SHOWN_AT"] as? Long) }
            }.toMap()
            return NudgeLedger(
                entries,
                values[MALAYALAM_RETRIED] as? Boolean ?: false,
                values[READER_RETRIED] as? Boolean ?: false,
            )
        }
    }
}
