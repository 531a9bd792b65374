package com.lansavio.presentation.sessions

/**
 * What the phone is, and what it is allowed, as the nudges decide.
 */
data class PhoneFacts(
    val notificationsAllowed: Boolean = false,
    val notificationsAskable: Boolean = false,
    val notificationsAsked: Boolean = false,
    // Notes saved without notifications.
    val notesMissed: Int = 0,
    val charging: Boolean = false,
    val freeBytes: Long = 0L,
    val biggerModelOnPhone: Boolean = false,
)
