package com.lansavio.ui.screens

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.delay

/**
 * A one-shot notice that a just-opened recording was dismissed without anything
 * being said. The moment of posting is kept in the home [SavedStateHandle] and
 * the notice is only shown while it is still recent.
 */
object NothingSaidNotice {

    /** A notice older than this is never shown. */
    const val SHOWN_WITHIN_MS = 60_000L

    /** How often [takeOnceSeen] re-checks whether the person has unlocked yet. */
    const val UNLOCK_POLL_MS = 200L
    private const val KEY = "nothing_said_at"

    /** Records the moment of posting so the notice can be shown later. */
    fun post(home: SavedStateHandle, nowMs: Long) {
        home[KEY] = nowMs
    }

    /**
     * Takes the posted notice, if any. While the device is locked and the notice
     * is still due, waits and re-checks every [pollMs]. Returns whether the notice
     * should be shown: unlocked and still within [SHOWN_WITHIN_MS] of posting.
     */
    suspend fun takeOnceSeen(
        home: SavedStateHandle,
        nowMs: () -> Long,
        /** The current lock state, re-read on every [pollMs] tick. */
        isLocked: () -> Boolean,
        pollMs: Long = UNLOCK_POLL_MS,
    ): Boolean {
        val postedAt = home.get<Long>(KEY) ?: return false
        // Waits only while both locked and still due, so a device left locked ends the loop once
        // the notice lapses, at most about a minute after posting.
        while (isLocked() && isDue(postedAt, nowMs())) delay(pollMs)
        // Always cleared, by whichever path this function takes.
        home.remove<Long>(KEY)
        // Re-checked because the loop also ends when the notice lapses while locked, which must
        // return false. A posting time after now is never due.
        return !isLocked() && isDue(postedAt, nowMs())
    }

    /** Whether a notice posted at [postedAtMs] is still within [SHOWN_WITHIN_MS] at [nowMs]. */
    fun isDue(postedAtMs: Long, nowMs: Long): Boolean =
        nowMs - postedAtMs in 0..SHOWN_WITHIN_MS
}
