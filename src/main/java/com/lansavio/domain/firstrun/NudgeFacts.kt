package com.lansavio.domain.firstrun

/**
 * A read of the world for one evaluation: every fact a nudge condition can ask
 * about, gathered before any of it is asked.
 */
data class NudgeFacts(
    val recordingsWithWords: Int = 0,
    val recordingsWithNotes: Int = 0,
    val recordingLive: Boolean = false,
    val justStopped: Boolean = false,
    val notificationsAllowed: Boolean = false,
    val notificationsAskable: Boolean = false,
    val notificationsAsked: Boolean = false,
    val reminderAskDue: Boolean = false,
    val notesMissed: Boolean = false,
    val biggerModelHere: Boolean = false,
    val aiNotesOn: Boolean = false,
    val unmetered: Boolean = false,
    val charging: Boolean = false,
    val freeBytes: Long = 0,
)
