package com.lansavio.domain.firstrun

/** The four nudges. */
enum class NudgeId {
    NOTIFY_PING,
    E2B_OFFER,
    RETENTION,
    FIRST_NOTES,
}
