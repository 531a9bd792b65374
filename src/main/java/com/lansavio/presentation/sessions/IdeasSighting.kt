package com.lansavio.presentation.sessions

/**
 * What Ideas did with the insights card, within this one visit (in-memory, like the search text).
 *
 * [rowTapped] records that "Note this" was tapped on the card. [leftAt] records leaving for the idea's row, undone by [back] when the return is quick enough. [shownSince] records since when the card has been shown.
 *
 * Timestamps never move backwards: a resumption that arrives with an older timestamp cannot put the eye further back than it already was.
 */
data class IdeasSighting(
    val seenAt: Long,
    val shownSince: Long? = null,
    val rowTapped: Boolean = false,
    val leftAt: Long? = null,
) {
    /** Adopted into the list. Depth only ever grows. */
    fun shown(sinceMs: Long): IdeasSighting {
        // The first call takes sinceMs; later calls keep the later time, so shown(500) then
        // shown(300) stays at 500.
        return copy(shownSince = maxOf(sinceMs, shownSince ?: sinceMs))
    }

    /** "Note this" was tapped on the card. */
    fun tapped(): IdeasSighting {
        return copy(rowTapped = true)
    }

    /** Left for the idea's row. After a tap, leaving starts a fresh sighting. */
    fun left(nowMs: Long): IdeasSighting {
        return when {
            rowTapped -> IdeasSighting(maxOf(seenAt, nowMs))
            // Only the first departure of a shown card is stamped; leaving again keeps the earlier
            // leftAt.
            shownSince != null && leftAt == null -> copy(leftAt = nowMs)
            else -> this
        }
    }

    /** Came back by hand. Within [RETURN_WITHIN_MS] the list is as it was, even with more time there. */
    fun back(nowMs: Long): IdeasSighting {
        val left = leftAt ?: return this
        val recent = nowMs - left
        // Left at 1000: back at 2999 restores the list, while back at 3000, or a clock that went
        // backwards, starts fresh.
        return if (recent in 0L until RETURN_WITHIN_MS) copy(leftAt = null)
        else IdeasSighting(maxOf(seenAt, shownSince ?: seenAt))
    }

    companion object {
        const val RETURN_WITHIN_MS = 2_000L
    }
}
